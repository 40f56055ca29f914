package app.notifications;

import java.util.List;

import o1.ArrayUtils;

public final class ParserRegistry {
    public static final List<NotificationParser> PARSERS = ArrayUtils.asList(
            BcaMerchantSource.INSTANCE, BniMerchantHandler.INSTANCE, GoPayMerchantParser.instance);

    private ParserRegistry() {
    }
}

package app.notifications;

import java.util.Set;

/** The hook's settings: whether it captures, where it posts, and which merchant apps it reads. */
public final class HookConfig {
    public final boolean active;
    public final String webhookUrl;
    public final String webhookSecret;
    public final Set<String> selectedMerchants;

    public HookConfig(boolean active, String webhookUrl, String webhookSecret, Set<String> selectedMerchants) {
        this.active = active;
        this.webhookUrl = webhookUrl;
        this.webhookSecret = webhookSecret;
        this.selectedMerchants = selectedMerchants;
    }
}

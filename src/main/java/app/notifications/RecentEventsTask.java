package app.notifications;

import com.drareto.qris.hook.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Lists stored events, highest id first and at most limit rows. Each event becomes a map of 18
 * named fields.
 */
public final class RecentEventsTask implements y1.a_2 {

    public final MainActivity activity;

    public final int limit;

    public RecentEventsTask(MainActivity mainActivity, int limit) {
        this.activity = mainActivity;
        this.limit = limit;
    }

    @Override
    public final Object c() {
        int rootCode = MainActivity.DEFAULT_ROOT_CODE;
        p1.c_2 eventList = EventDatabase.Companion.getInstance(activity).queryEvents(h0.d0_2.j("SELECT * FROM events ORDER BY id DESC LIMIT ", this.limit), new String[0]);
        ArrayList arrayList = new ArrayList(o1.l_2.S(eventList, 10));
        ListIterator listIterator = eventList.listIterator(0);
        while (true) {
            p1.a_2 rowIterator = (p1.a_2) listIterator;
            if (!rowIterator.hasNext()) {
                return arrayList;
            }
            StoredEvent storedEvent = (StoredEvent) rowIterator.next();
            String sourceApp = storedEvent.sourceApp;
            String merchantId = storedEvent.merchantId;
            // The display name comes from the first parser whose key equals merchantId. With no
            // match, or a null merchantId, the raw sourceApp is shown instead.
            Iterator parserIterator = ParserRegistry.PARSERS.iterator();
            Object candidate;
            do {
                if (!parserIterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = parserIterator.next();
            } while (!((NotificationParser) candidate).getKey().equals(merchantId));
            NotificationParser parser = (NotificationParser) candidate;
            String name = parser != null ? parser.getName() : sourceApp;
            // The array size must match the number of pairs filled below, so adding a field means
            // growing it.
            n1.d_2[] pairArr = new n1.d_2[18];
            Long rowId = storedEvent.rowId;
            pairArr[0] = new n1.d_2("id", rowId);
            String eventId = storedEvent.eventId;
            pairArr[1] = new n1.d_2("eventId", eventId);
            pairArr[2] = new n1.d_2("merchantId", merchantId);
            pairArr[3] = new n1.d_2("merchantName", name);
            pairArr[4] = new n1.d_2("sourceApp", sourceApp);
            pairArr[5] = new n1.d_2("title", storedEvent.title);
            String text = storedEvent.text;
            // Falls back to bigText when f2.h_2.Q accepts text, so the "text" field is filled from
            // whichever of the two the event stored.
            if (f2.h_2.Q(text)) {
                text = storedEvent.bigText;
            }
            pairArr[6] = new n1.d_2("text", text);
            pairArr[7] = new n1.d_2("amount", storedEvent.amount);
            pairArr[8] = new n1.d_2("senderName", storedEvent.senderName);
            pairArr[9] = new n1.d_2("paymentSource", storedEvent.paymentSource);
            pairArr[10] = new n1.d_2("receivedAtMillis", storedEvent.receivedAtMillis);
            pairArr[11] = new n1.d_2("status", storedEvent.status);
            pairArr[12] = new n1.d_2("attempts", storedEvent.attempts);
            pairArr[13] = new n1.d_2("lastCode", storedEvent.lastCode);
            pairArr[14] = new n1.d_2("lastError", storedEvent.lastError);
            pairArr[15] = new n1.d_2("lastBody", storedEvent.lastBody);
            pairArr[16] = new n1.d_2("lastRequest", storedEvent.lastRequest);
            pairArr[17] = new n1.d_2("updatedAtMillis", storedEvent.updatedAtMillis);
            arrayList.add(o1.v_2.Q(pairArr));
        }
    }
}

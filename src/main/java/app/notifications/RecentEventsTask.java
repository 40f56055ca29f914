/*
 * Builds the list of recent stored payment events for display, newest first. call() asks the
 * EventDatabase store for up to limit rows ordered by descending id and turns each StoredEvent
 * into a map with a fixed set of named fields. The merchant name comes from the parser in
 * ParserRegistry.PARSERS whose key equals the stored merchantId, or falls back to the stored
 * source app when no parser matches.
 */
package app.notifications;

import com.drareto.qris.hook.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import base.Entry;
import collections.ListUtils;
import collections.MapUtils;
import f2.StringUtils;
import p1.RowList;
import y1.ThrowingSupplier;

public final class RecentEventsTask implements ThrowingSupplier {

    /**
     * Used only as the context that getInstance receives.
     */
    public final MainActivity activity;

    /**
     * Concatenated into the SQL LIMIT clause. Because it is an int, it can only add digits and a
     * sign to the query.
     */
    public final int limit;

    public RecentEventsTask(MainActivity mainActivity, int limit) {
        this.activity = mainActivity;
        this.limit = limit;
    }

    @Override
    public final Object call() {
        RowList eventList = EventDatabase.eventStore.getInstance(activity).queryEvents("SELECT * FROM events ORDER BY id DESC LIMIT " + this.limit, new String[0]);
        ArrayList arrayList = new ArrayList(ListUtils.collectionSizeOrDefault(eventList, 10));
        ListIterator listIterator = eventList.listIterator(0);
        while (true) {
            ListIterator rowIterator = listIterator;
            if (!rowIterator.hasNext()) {
                return arrayList;
            }
            StoredEvent storedEvent = (StoredEvent) rowIterator.next();
            String sourceApp = storedEvent.sourceApp;
            String merchantId = storedEvent.merchantId;
            Iterator parserIterator = ParserRegistry.PARSERS.iterator();
            Object candidate;
            // Linear search: the first parser whose key equals merchantId wins, and with no match
            // candidate ends as null. equals is called on the parser's key, so a null merchantId
            // simply matches nothing.
            do {
                if (!parserIterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = parserIterator.next();
            } while (!((NotificationParser) candidate).getKey().equals(merchantId));
            NotificationParser parser = (NotificationParser) candidate;
            // Rows whose merchantId matches no parser are still listed, under their stored source
            // app name.
            String name = parser != null ? parser.getName() : sourceApp;
            // These 18 entries fix the key set every row map carries. Adding a field means growing
            // the array and filling the new slot.
            Entry[] pairArr = new Entry[18];
            Long rowId = storedEvent.rowId;
            pairArr[0] = new Entry("id", rowId);
            String eventId = storedEvent.eventId;
            pairArr[1] = new Entry("eventId", eventId);
            pairArr[2] = new Entry("merchantId", merchantId);
            pairArr[3] = new Entry("merchantName", name);
            pairArr[4] = new Entry("sourceApp", sourceApp);
            pairArr[5] = new Entry("title", storedEvent.title);
            String text = storedEvent.text;
            // Falls back to bigText when text is blank, so the "text" field is filled from
            // whichever of the two the event stored.
            if (StringUtils.isBlank(text)) {
                text = storedEvent.bigText;
            }
            pairArr[6] = new Entry("text", text);
            // Stored values are passed through unchanged, nulls included, so callers must handle
            // absent amounts, sender names and delivery details.
            pairArr[7] = new Entry("amount", storedEvent.amount);
            pairArr[8] = new Entry("senderName", storedEvent.senderName);
            pairArr[9] = new Entry("paymentSource", storedEvent.paymentSource);
            pairArr[10] = new Entry("receivedAtMillis", storedEvent.receivedAtMillis);
            pairArr[11] = new Entry("status", storedEvent.status);
            pairArr[12] = new Entry("attempts", storedEvent.attempts);
            pairArr[13] = new Entry("lastCode", storedEvent.lastCode);
            pairArr[14] = new Entry("lastError", storedEvent.lastError);
            pairArr[15] = new Entry("lastBody", storedEvent.lastBody);
            pairArr[16] = new Entry("lastRequest", storedEvent.lastRequest);
            pairArr[17] = new Entry("updatedAtMillis", storedEvent.updatedAtMillis);
            arrayList.add(MapUtils.mapOf(pairArr));
        }
    }
}

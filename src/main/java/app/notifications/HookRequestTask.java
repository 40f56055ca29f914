/*
 * Runs one HTTP request for MainActivity and hands back a Map describing the outcome. Each branch
 * reads its values from the MethodCall and loads the webhook URL and secret through AppSettings.
 * The upload and tenant branches post to extractOrigin of that URL plus a fixed path and turn the
 * HTTP reply into an ok/error map. The support branch sends its JSON through QrisHook.postWebhook.
 * Before uploading, the proof branch reads the file from a content URI and shrinks or rejects it
 * to fit a size limit.
 */
package app.notifications;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.drareto.qris.hook.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.channel.MethodCall;
import base.Entry;
import collections.MapUtils;
import f2.StringUtils;
import kotlin.Triple;
import kotlin.io.TextStreamsKt;
import n1.CollectionFactory;
import n1.Failure;
import o1.ArrayUtils;
import y1.ThrowingSupplier;

/**
 * Background task whose call() picks one of three requests by action: 0 uploads a payment proof as
 * multipart form data, 1 verifies a tenant code, and any other value posts a support request.
 * Argument keys that are absent become empty strings, so every request carries every field.
 */
public final class HookRequestTask implements ThrowingSupplier {

    public final int action;

    /**
     * Serves as the Context for the settings, the content resolver and the package manager.
     */
    public final MainActivity activity;

    /**
     * Values are cast straight to String or Number, so a value of another type makes call() throw
     * ClassCastException.
     */
    public final MethodCall arguments;

    public HookRequestTask(MainActivity mainActivity, MethodCall arguments, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.arguments = arguments;
    }

    @Override
    public final Object call() {
        // This try only rethrows, so any Throwable from a branch, including a checked IOException
        // or JSONException, reaches the caller of call() unchanged.
        try {
            switch (this.action) {
                case 0: {
                    String uriString = (String) arguments.argument("uri");
                    if (uriString == null) {
                        uriString = "";
                    }
                    String tenantCode = (String) arguments.argument("tenantCode");
                    if (tenantCode == null) {
                        tenantCode = "";
                    }
                    String donorName = (String) arguments.argument("donorName");
                    if (donorName == null) {
                        donorName = "";
                    }
                    String whatsapp = (String) arguments.argument("whatsapp");
                    if (whatsapp == null) {
                        whatsapp = "";
                    }
                    String telegram = (String) arguments.argument("telegram");
                    if (telegram == null) {
                        telegram = "";
                    }
                    String email = (String) arguments.argument("email");
                    if (email == null) {
                        email = "";
                    }
                    String amount = (String) arguments.argument("amount");
                    if (amount == null) {
                        amount = "";
                    }
                    // The activity supplies both the content resolver that reads the proof and the
                    // settings that hold the webhook URL and secret.
                    Context context = this.activity;
                    HookConfig hookConfig = AppSettings.loadSettings(context);
                    // The webhook URL is used twice: its last path segment becomes the hookToken
                    // field, and its origin forms the upload endpoint.
                    String webhookUrl = hookConfig.webhookUrl;
                    Uri uri = Uri.parse(uriString);
                    String type = context.getContentResolver().getType(uri);
                    if (type == null) {
                        type = "";
                    }
                    // Only the first row's display name is used. fileName stays "proof" when the
                    // cursor is null or empty, or when the name is blank.
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                    String fileName = "proof";
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String displayName = cursor.getString(0);
                                if (displayName == null) {
                                    displayName = "";
                                }
                                if (!StringUtils.isBlank(displayName)) {
                                    fileName = displayName;
                                }
                            }
                        } catch (Throwable th) {
                            // closeWithSuppressed closes the cursor while keeping the original
                            // throwable as the one rethrown. The normal path closes it after the
                            // try.
                            CollectionFactory.closeWithSuppressed(cursor, th);
                            throw th;
                        }
                        cursor.close();
                    }
                    // Holds the bytes, the MIME type and the file name for the file part. If it is
                    // still null afterwards, nothing is uploaded.
                    Triple<byte[], String, String> attachment = null;
                    if (type.equals("application/pdf")) {
                        InputStream pdfStream = context.getContentResolver().openInputStream(uri);
                        if (pdfStream != null) {
                            byte[] pdfBytes;
                            try {
                                // The starting capacity is 8192 bytes, or the stream's available()
                                // estimate if that is larger. The buffer still grows as needed.
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, pdfStream.available()));
                                byte[] chunk = new byte[8192];
                                // read returns -1 at end of stream, which ends the loop. A
                                // zero-length read just writes nothing.
                                for (int read = pdfStream.read(chunk); read >= 0; read = pdfStream.read(chunk)) {
                                    buffer.write(chunk, 0, read);
                                }
                                pdfBytes = buffer.toByteArray();
                            } catch (Throwable th) {
                                CollectionFactory.closeWithSuppressed(pdfStream, th);
                                throw th;
                            }
                            pdfStream.close();
                            // PDFs are never shrunk, so one larger than 1048576 bytes (1 MiB) is
                            // dropped and the call reports tooLarge.
                            if (pdfBytes.length <= 1048576) {
                                attachment = new Triple<>(pdfBytes, "application/pdf", fileName);
                            }
                        }
                    } else if (type.startsWith("image/")) {
                        // The first pass decodes only the bounds, which fills outWidth and
                        // outHeight without loading pixels, so the sample size can be chosen
                        // before the real decode.
                        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                        boundsOptions.inJustDecodeBounds = true;
                        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
                        if (boundsStream != null) {
                            try {
                                BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
                            } catch (Throwable th) {
                                CollectionFactory.closeWithSuppressed(boundsStream, th);
                                throw th;
                            }
                            boundsStream.close();
                        }
                        int sampleSize = 1;
                        // Double the sample size while the halved longer side still reaches 1280 px
                        while (Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / (sampleSize * 2) >= 1280) {
                            // Example: for a 4000x3000 image, 4000/2 = 2000 reaches 1280, so
                            // sampleSize becomes 2. Then 4000/4 = 1000 is below 1280 and stops the
                            // loop, so the decode gives about 2000x1500. Only powers of two are
                            // tried.
                            sampleSize *= 2;
                        }
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        decodeOptions.inSampleSize = sampleSize;
                        // The stream is opened a second time because the bounds pass already
                        // consumed the first one.
                        InputStream imageStream = context.getContentResolver().openInputStream(uri);
                        if (imageStream != null) {
                            Bitmap bitmap;
                            try {
                                bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
                            } catch (Throwable th) {
                                CollectionFactory.closeWithSuppressed(imageStream, th);
                                throw th;
                            }
                            imageStream.close();
                            if (bitmap != null) {
                                // Scaling brings the longer side down to 1280. Continuing the
                                // example, 1280/2000 = 0.64 gives 1280x960. The int casts
                                // truncate. An image whose longer side is 1280 or less gets a
                                // scale of 1 or more and keeps its size.
                                float scale = 1280.0f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                                if (scale < 1.0f) {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                                }
                                // Qualities are tried from highest to lowest, and the first JPEG
                                // of at most 491520 bytes (480 KiB) is used. If even quality 35 is
                                // larger, jpegBytes stays null and the result is tooLarge.
                                Iterator it = ArrayUtils.asList(new Integer[]{80, 65, 50, 35}).iterator();
                                byte[] jpegBytes = null;
                                while (it.hasNext()) {
                                    int quality = ((Number) it.next()).intValue();
                                    // A fresh stream for each attempt makes each size check
                                    // measure only that quality's output.
                                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegStream);
                                    if (jpegStream.size() <= 491520) {
                                        jpegBytes = jpegStream.toByteArray();
                                        break;
                                    }
                                }
                                if (jpegBytes != null) {
                                    // The payload is always re-encoded as JPEG, so the name is cut
                                    // at the last dot and .jpg is appended. An index
                                    // of -1 keeps the whole name, so "receipt" becomes
                                    // "receipt.jpg".
                                    int dotIndex = fileName.lastIndexOf('.');
                                    String baseName = dotIndex != -1 ? fileName.substring(0, dotIndex) : fileName;
                                    attachment = new Triple<>(jpegBytes, "image/jpeg", baseName.concat(".jpg"));
                                }
                            }
                        }
                    }
                    // Oversized files, unsupported or unknown types, unopenable streams and
                    // undecodable images all arrive here and are reported the same way, as
                    // tooLarge.
                    if (attachment == null) {
                        Boolean bool = Boolean.FALSE;
                        return MapUtils.mapOf(new Entry("ok", bool), new Entry("error", "tooLarge"));
                    }
                    // A random UUID in the boundary makes it unlikely to appear inside a field
                    // value or the file bytes, where it would cut the part short. The same string
                    // must be used in the Content-Type header below.
                    String boundary = "----drareto" + UUID.randomUUID();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The text fields are written in this order before the file part, and note is
                    // always sent empty.
                    QrisHook.writeFormField(body, boundary, "hookToken", QrisHook.lastPathSegment(webhookUrl));
                    QrisHook.writeFormField(body, boundary, "tenantCode", tenantCode);
                    QrisHook.writeFormField(body, boundary, "donorName", donorName);
                    QrisHook.writeFormField(body, boundary, "whatsappPhone", whatsapp);
                    QrisHook.writeFormField(body, boundary, "telegramPhone", telegram);
                    QrisHook.writeFormField(body, boundary, "email", email);
                    QrisHook.writeFormField(body, boundary, "amount", amount);
                    QrisHook.writeFormField(body, boundary, "note", "");
                    // The file part is built by hand: the boundary line, Content-Disposition with
                    // the file name, Content-Type, and then a blank line before the raw bytes.
                    StringBuilder header = new StringBuilder("--");
                    header.append(boundary);
                    header.append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"");
                    // A quote, CR or LF in the name would end the quoted filename or the header
                    // line, so each one is removed first.
                    header.append(attachment.getThird().replace("\"", "").replace("\r", "").replace("\n", ""));
                    header.append("\"\r\nContent-Type: ");
                    header.append(attachment.getSecond());
                    header.append("\r\n\r\n");
                    Charset charset = StandardCharsets.UTF_8;
                    byte[] headerBytes = header.toString().getBytes(charset);
                    body.write(headerBytes);
                    body.write(attachment.getFirst());
                    // The closing delimiter is the boundary followed by "--", which ends the
                    // multipart body. Without it the form is incomplete.
                    byte[] closingBytes = ("\r\n--" + boundary + "--\r\n").getBytes(charset);
                    body.write(closingBytes);
                    // The endpoint is whatever extractOrigin returns for the webhook URL, with the
                    // proof path appended.
                    URLConnection connection = new URL(QrisHook.extractOrigin(webhookUrl).concat("/api/public/donation-proof")).openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    // These timeouts, 15 s to connect and 30 s to read, are longer than the tenant
                    // check's 8 s and 10 s.
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(30000);
                    httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=".concat(boundary));
                    // The secret travels in a header, not in the form body.
                    httpURLConnection.setRequestProperty("X-Webhook-Secret", hookConfig.webhookSecret);
                    try {
                        // The whole body is built in memory and written in one call.
                        // getOutputStream opens the connection if needed, so connect errors fall
                        // into the catch below as fail.
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            outputStream.write(body.toByteArray());
                        } catch (Throwable th) {
                            CollectionFactory.closeWithSuppressed(outputStream, th);
                            throw th;
                        }
                        outputStream.close();
                        int responseCode = httpURLConnection.getResponseCode();
                        // Any 2xx code counts as success, and the response body is then not read.
                        if (200 <= responseCode && responseCode < 300) {
                            return Collections.singletonMap("ok", Boolean.TRUE);
                        }
                        // For a non-2xx reply getErrorStream can return null, which leaves
                        // errorBody null.
                        InputStream errorStream = httpURLConnection.getErrorStream();
                        String errorBody = null;
                        if (errorStream != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, charset), 8192);
                            try {
                                errorBody = TextStreamsKt.readText(reader);
                            } catch (Throwable th) {
                                CollectionFactory.closeWithSuppressed(reader, th);
                                throw th;
                            }
                            reader.close();
                        }
                        Object parsed;
                        try {
                            // An absent error body, or one that is not a JSON object, makes
                            // parsing throw and gives an empty error. optString also gives empty
                            // when the key is missing. Either way the result falls back to "fail"
                            // through the blank check.
                            parsed = new JSONObject(errorBody == null ? "" : errorBody).optString("error");
                        } catch (Throwable th) {
                            // Failure wraps the throwable only so that the instanceof check below
                            // can map it to an empty error.
                            parsed = new Failure(th);
                        }
                        String error = (String) (parsed instanceof Failure ? "" : parsed);
                        // Example: a 400 reply with body {"error":"expired"} returns ok false with
                        // error expired, while a body of plain text returns error fail.
                        return MapUtils.mapOf(new Entry("ok", Boolean.FALSE), new Entry("error", StringUtils.isBlank(error) ? "fail" : error));
                    } catch (Exception e) {
                        return MapUtils.mapOf(new Entry("ok", Boolean.FALSE), new Entry("error", "fail"));
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                // Verifies a tenant code. It sends tenantCode and hookToken as JSON to the verify
                // path on the same origin and maps the reply the same way as the upload branch.
                case 1: {
                    String tenantCode = (String) this.arguments.argument("tenantCode");
                    if (tenantCode == null) {
                        tenantCode = "";
                    }
                    Context context = this.activity;
                    HookConfig hookConfig = AppSettings.loadSettings(context);
                    JSONObject payload = new JSONObject().put("tenantCode", tenantCode);
                    String webhookUrl = hookConfig.webhookUrl;
                    String requestJson = payload.put("hookToken", QrisHook.lastPathSegment(webhookUrl)).toString();
                    URLConnection connection = new URL(QrisHook.extractOrigin(webhookUrl).concat("/api/public/tenant-code/verify")).openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setConnectTimeout(8000);
                    httpURLConnection.setReadTimeout(10000);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("X-Webhook-Secret", hookConfig.webhookSecret);
                    try {
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        // charset is declared outside the inner try because the error-body reader
                        // further down needs it as well.
                        Charset charset;
                        try {
                            charset = StandardCharsets.UTF_8;
                            byte[] requestBytes = requestJson.getBytes(charset);
                            outputStream.write(requestBytes);
                        } catch (Throwable th) {
                            CollectionFactory.closeWithSuppressed(outputStream, th);
                            throw th;
                        }
                        outputStream.close();
                        int responseCode = httpURLConnection.getResponseCode();
                        if (200 <= responseCode && responseCode < 300) {
                            return Collections.singletonMap("ok", Boolean.TRUE);
                        }
                        // A non-2xx reply is reduced to the server's "error" string, or to fail
                        // when that string is missing, blank or not parseable.
                        InputStream errorStream = httpURLConnection.getErrorStream();
                        String errorBody = null;
                        if (errorStream != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, charset), 8192);
                            try {
                                errorBody = TextStreamsKt.readText(reader);
                            } catch (Throwable th) {
                                CollectionFactory.closeWithSuppressed(reader, th);
                                throw th;
                            }
                            reader.close();
                        }
                        Object parsed;
                        try {
                            parsed = new JSONObject(errorBody == null ? "" : errorBody).optString("error");
                        } catch (Throwable th) {
                            parsed = new Failure(th);
                        }
                        String error = (String) (!(parsed instanceof Failure) ? parsed : "");
                        return MapUtils.mapOf(new Entry("ok", Boolean.FALSE), new Entry("error", StringUtils.isBlank(error) ? "fail" : error));
                    } catch (Exception e) {
                        return MapUtils.mapOf(new Entry("ok", Boolean.FALSE), new Entry("error", "fail"));
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                // Sends a qris.support.request event through QrisHook.postWebhook to the full
                // webhook URL, not just its origin, and returns the reply together with the JSON
                // that was sent.
                default: {
                    String debugPayload = (String) arguments.argument("debugPayload");
                    if (debugPayload == null) {
                        debugPayload = "";
                    }
                    // expectedAmount may arrive as any Number type, and any fraction is dropped.
                    // When it is absent it stays null and is written as JSONObject.NULL, so the
                    // key is still present with a JSON null.
                    Number number = (Number) arguments.argument("expectedAmount");
                    Long expectedAmount = number != null ? Long.valueOf(number.longValue()) : null;
                    String contact = (String) arguments.argument("contact");
                    if (contact == null) {
                        contact = "";
                    }
                    String note = (String) arguments.argument("note");
                    if (note == null) {
                        note = "";
                    }
                    String sourcePackage = (String) arguments.argument("sourcePackage");
                    if (sourcePackage == null) {
                        sourcePackage = "";
                    }
                    String sourceApp = (String) arguments.argument("sourceApp");
                    if (sourceApp == null) {
                        sourceApp = "";
                    }
                    Context context = this.activity;
                    // getPackageInfo declares the checked NameNotFoundException. If thrown, it
                    // leaves call() unchanged through rethrowUnchecked.
                    String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    if (versionName == null) {
                        versionName = "";
                    }
                    HookConfig hookConfig = AppSettings.loadSettings(context);
                    // event_id is "support-" plus a random UUID, so each call produces a distinct
                    // id. received_at is the current instant in the ISO-8601 UTC form that
                    // Instant.toString prints.
                    String requestJson = new JSONObject().put("event_id", "support-" + UUID.randomUUID()).put("type", "qris.support.request").put("source_package", sourcePackage).put("source_app", sourceApp).put("received_at", Instant.now().toString()).put("support", new JSONObject().put("expected_amount", expectedAmount != null ? expectedAmount : JSONObject.NULL).put("contact", contact).put("note", note).put("app_version", versionName).put("debug_payload", debugPayload)).toString();
                    Map responseMap = QrisHook.postWebhook(hookConfig.webhookUrl, hookConfig.webhookSecret, requestJson).toMap();
                    // An empty reply map yields a map holding only the request JSON that was sent.
                    if (responseMap.isEmpty()) {
                        return Collections.singletonMap("request", requestJson);
                    }
                    // The reply is copied into a LinkedHashMap before request is added, which
                    // keeps its iteration order and leaves the map from toMap untouched. A reply
                    // key named request is overwritten.
                    AbstractMap linkedHashMap = new LinkedHashMap(responseMap);
                    linkedHashMap.put("request", requestJson);
                    return linkedHashMap;
                }
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * The cast to T is unchecked and erased, so checked exceptions leave call() as they are, with no
     * wrapping and no throws clause. The RuntimeException return type only lets callers write
     * throw; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}

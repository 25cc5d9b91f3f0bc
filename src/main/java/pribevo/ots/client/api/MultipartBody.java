package pribevo.ots.client.api;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

/**
 * A `multipart/form-data` request body (RFC 7578) holding text parts and one file part, built once
 * in memory; used for the image upload of `ai_generate_image`.
 */
public final class MultipartBody {

    private static final String CRLF = "\r\n";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String boundary;
    private final byte[] body;

    private MultipartBody(String boundary, byte[] body) {
        this.boundary = boundary;
        this.body = body;
    }

    /** One text part per entry of `textParts`, then the file part `field` carrying `content` as `mimeType`. */
    public static MultipartBody ofFileAndTextParts(String field, String fileName, String mimeType, byte[] content,
            Map<String, String> textParts) {
        // A random boundary, so the bytes of an uploaded image cannot end a part by accident.
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String boundary = "OtsBoundary" + HexFormat.of().formatHex(random);

        // Sized for the file plus about 512 bytes of headers and text parts, so a 100 000-byte
        // image starts with 100 512 bytes and rarely needs to regrow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 512);
        for (Map.Entry<String, String> part : textParts.entrySet()) {
            write(out, "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + escape(part.getKey()) + "\"" + CRLF + CRLF
                    + part.getValue() + CRLF);
        }
        // The file part always comes after every text part. Its header ends with the blank line,
        // and the content follows directly.
        write(out, "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + escape(field) + "\"; filename=\"" + escape(fileName) + "\"" + CRLF
                + "Content-Type: " + mimeType + CRLF + CRLF);
        // The file bytes are copied raw. Only the header text goes through UTF-8 encoding.
        out.writeBytes(content);
        // The CRLF before the closing delimiter belongs to the delimiter, so the file part's
        // content ends exactly at the last byte of `content`.
        write(out, CRLF + "--" + boundary + "--" + CRLF);
        return new MultipartBody(boundary, out.toByteArray());
    }

    /** The `Content-Type` header naming this body's boundary. */
    public String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public HttpRequest.BodyPublisher publisher() {
        // A byte-array publisher knows its length up front, so the request gets a Content-Length.
        return HttpRequest.BodyPublishers.ofByteArray(body);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-encodes the quote, CR and LF, which would otherwise end the quoted header value (RFC 7578 §4.2). */
    private static String escape(String value) {
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}

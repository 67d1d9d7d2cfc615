/*
 * Stand-in for the ID-check web service that the app calls, for running the app and its tests on
 * this machine. Written only from what the app sends and parses:
 * ValidateQRcodeV4, Enrolluser, Login, UpdatePINcode, SearchOn_Name_Docnumber_Referencenumber_Barcode,
 * ValidatePerson and SendReport (GET, under /RestService/ or /IDCRestService/ on any host) and the
 * multipart POST to /UploadForm.aspx. Every answer is HTTP 200 with UTF-8 XML in the element names
 * the app's parsers read; a refusal carries an ErrorID and an ErrorMessage.
 *
 * Run from the project root: java stubs/server/IdCheckServer.java
 * (stubs/server/start.sh does that). It serves HTTPS on 127.0.0.1:443 with stubs/server/keystore.p12
 * (password changeit) and reads its customers' codes, enrolled devices and checked persons from
 * stubs/server/data.xml. What the app sends is kept in memory and, for checks and reports, in the
 * state folder stubs/server/state: checks/<n>-<ClientRef>/ holds an uploaded check's images,
 * form.properties and history.txt (upload, verdicts, reports); outbox/ holds the reports, since no
 * mail can be sent here. Both folders are emptied at start, as the memory is.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IdCheckServer {
    static final Path DIR = Path.of("stubs", "server");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The element that holds one Search result. */
    static final String RECORD = "clMobileMRZrecordEnglishEndPoint";
    /** How many path values (after the operation name) each GET operation takes. */
    static final Map<String, Integer> ARITY = Map.of("ValidateQRcodeV4", 5, "Enrolluser", 7, "Login", 6,
            "UpdatePINcode", 4, "SearchOn_Name_Docnumber_Referencenumber_Barcode", 9, "ValidatePerson", 5,
            "SendReport", 5);

    /** A customer's activation code; its settings are the child elements of its data-file element. */
    record Code(String value, boolean permanent, LocalDate expires, long userId, Element settings) {
        boolean expired() {
            return expires.isBefore(LocalDate.now());
        }
    }

    /** An enrolled device, known to the other calls by its mobile user id. */
    static final class Device {
        long mobileId;
        Code code;
        String number, phoneId, pin;
    }

    /** One part of a multipart form; filename is null for a text part. */
    record Part(String name, String filename, byte[] data) {}

    /** One checked document: its Search fields, its images, and a folder for what happens to it. */
    final class Check {
        final int seq = checks.size() + 1;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Path> images = new LinkedHashMap<>();
        long barcode;

        Check() {
            fields.put("errorCodeField", "0");
            fields.put("uniqueGUIDField", UUID.randomUUID().toString());
        }

        String ref() {
            return fields.get("clientRefField");
        }

        Path dir() throws IOException {
            return Files.createDirectories(mChecksDir.resolve(seq + "-" + ref().replaceAll("[^A-Za-z0-9._-]", "_")));
        }

        void note(String line) throws IOException {
            Files.writeString(dir().resolve("history.txt"), LocalDateTime.now().format(STAMP) + " " + line + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    final Map<String, Code> codes = new LinkedHashMap<>();
    final Map<Long, Device> devices = new LinkedHashMap<>();
    final List<Check> checks = new ArrayList<>();
    final Path mChecksDir, mOutbox;
    long mNextMobileId;
    int mReports;

    public static void main(String[] args) throws Exception {
        IdCheckServer service = new IdCheckServer(DIR.resolve("state"));
        service.load(DIR.resolve("data.xml"));

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("ID-check stand-in on https://127.0.0.1:443, state in " + DIR.resolve("state").toAbsolutePath());
    }

    IdCheckServer(Path state) throws IOException {
        mChecksDir = state.resolve("checks");
        mOutbox = state.resolve("outbox");
        for (Path dir : List.of(mChecksDir, mOutbox)) {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            Files.createDirectories(dir);
        }
    }

    /** Reads the codes, devices and checks of the data file. */
    void load(Path file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "code" -> codes.put(e.getAttribute("value"), new Code(e.getAttribute("value"),
                        Boolean.parseBoolean(e.getAttribute("permanent")), LocalDate.parse(e.getAttribute("expires")),
                        Long.parseLong(e.getAttribute("userid")), e));
                case "device" -> {
                    Device d = new Device();
                    d.mobileId = Long.parseLong(e.getAttribute("mobileid"));
                    d.code = codes.get(e.getAttribute("code"));
                    d.number = e.getAttribute("number");
                    d.phoneId = e.getAttribute("phoneid");
                    d.pin = e.getAttribute("pin");
                    devices.put(d.mobileId, d);
                }
                case "check" -> {
                    Check c = new Check();
                    c.barcode = Long.parseLong(e.getAttribute("barcode"));
                    for (Element f : children(e)) {
                        if (f.hasAttribute("file")) c.images.put(f.getTagName(), DIR.resolve(f.getAttribute("file")));
                        else c.fields.put(f.getTagName(), f.getTextContent());
                    }
                    checks.add(c);
                }
                default -> throw new IllegalArgumentException("Unknown element in " + file + ": " + e.getTagName());
            }
        }
        mNextMobileId = devices.keySet().stream().mapToLong(Long::longValue).max().orElse(5000) + 1;
    }

    /** Answers one request; calls are handled one at a time. */
    synchronized void handle(HttpExchange exchange) throws IOException {
        Xml xml;
        try {
            String path = exchange.getRequestURI().getRawPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
            if (exchange.getRequestMethod().equals("POST") && path.endsWith("/UploadForm.aspx")) {
                xml = upload(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
            } else {
                xml = call(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            xml = result("Error", 99, "The service failed: " + e);
        }
        byte[] body = xml.toBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Routes a GET on its operation segment. The raw path is split before each value is decoded, so
     * a value holding an encoded "/" stays one value. The API id and PIN (values 0 and 1) are not
     * checked: the app sends two spellings.
     */
    Xml call(String rawPath) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/")) segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        int i = 0;
        while (i < segments.size() && !segments.get(i).equals("RestService") && !segments.get(i).equals("IDCRestService")) i++;
        String op = i + 1 < segments.size() ? segments.get(i + 1) : "";
        if (!ARITY.containsKey(op)) return result("Error", 98, "Unknown operation: " + rawPath);
        List<String> a = segments.subList(i + 2, segments.size());
        if (a.size() != ARITY.get(op)) return result(op + "Result", 97, op + " takes " + ARITY.get(op) + " values, not " + a.size() + ".");
        return switch (op) {
            case "ValidateQRcodeV4" -> validateQRCode(a.get(2), a.get(4));
            case "Enrolluser" -> enroll(a.get(2), a.get(3), a.get(4), a.get(5), a.get(6));
            case "Login" -> login(a.get(2), a.get(3), a.get(4));
            case "UpdatePINcode" -> updatePin(a.get(2), a.get(3));
            case "ValidatePerson" -> validatePerson(a.get(2), a.get(3), a.get(4));
            case "SendReport" -> sendReport(a.get(3), a.get(2), a.get(4));
            default -> search(a.get(2), a.get(3), a.get(4), a.get(5), a.get(6), a.get(7), a.get(8));
        };
    }

    /** A known, unexpired code gives its ids and its settings in the language asked (en or nl). */
    Xml validateQRCode(String qrCode, String language) throws IOException {
        String root = "ValidateQRcodeV4Result";
        boolean nl = language.equalsIgnoreCase("nl");
        Code code = codes.get(qrCode);
        if (code == null) {
            return result(root, 1, nl ? "Deze QR-code is onbekend." : "This QR code is unknown.");
        }
        if (code.expired()) {
            return result(root, 2, nl ? "Deze QR-code is verlopen." : "This QR code has expired.").el("IsExpired", true);
        }
        // No device is known yet at activation: a permanent user's device gets its id by enrolling.
        Xml xml = result(root, 0, null).el("IsExpired", false).el("IsPermanentUser", code.permanent())
                .el("userid", code.userId()).el("mobileuserid", 0);
        Map<String, String> settings = new LinkedHashMap<>();
        for (Element e : children(code.settings())) {
            String lang = e.getAttribute("lang");
            String value = e.hasAttribute("file") ? base64(DIR.resolve(e.getAttribute("file"))) : e.getTextContent();
            if (lang.isEmpty()) settings.putIfAbsent(e.getTagName(), value);
            else if (lang.equals(nl ? "nl" : "en")) settings.put(e.getTagName(), value);
        }
        settings.forEach(xml::el);
        return xml;
    }

    /** Registers a device (again, if it was) under a permanent user's code. */
    Xml enroll(String number, String phoneId, String pin, String qrCode, String appIdentifier) {
        String root = "EnrollUserResult";
        Code code = codes.get(qrCode);
        if (code == null || code.expired()) return result(root, 1, "The QR code is unknown or has expired.");
        if (!code.permanent()) return result(root, 3, "Only a permanent user's QR code can enroll a device.");
        if (unused(number) || unused(phoneId) || !pin.matches("\\d+")) {
            return result(root, 4, "A mobile number, a device and a PIN code of digits are needed.");
        }
        Device d = byPhone(phoneId);
        if (d == null) {
            d = new Device();
            d.mobileId = mNextMobileId++;
            d.phoneId = phoneId;
            devices.put(d.mobileId, d);
        }
        d.code = code;
        d.number = number;
        d.pin = pin;
        return result(root, 0, null).el("appIdentifierField", appIdentifier).el("mobileIDField", d.mobileId)
                .el("phoneIdentifierField", phoneId).el("phoneNumberField", number).el("pinCodeField", pin)
                .el("userIDField", code.userId());
    }

    /** Checks that the device is enrolled with this number and PIN. */
    Xml login(String number, String phoneId, String pin) {
        Device d = byPhone(phoneId);
        int errorId = d == null ? 10 : !d.number.equals(number) ? 11 : !d.pin.equals(pin) ? 12 : 0;
        String message = switch (errorId) {
            case 10 -> "This device is not enrolled.";
            case 11 -> "This mobile number is not enrolled on this device.";
            case 12 -> "Wrong PIN code.";
            default -> null;
        };
        return new Xml("LoginResult").el("ErrorID", errorId).el("ErrorMessage", message)
                .el("LoginSuccesFull", errorId == 0).el("MobileUserID", errorId == 0 ? d.mobileId : null);
    }

    Xml updatePin(String mobileUserId, String pin) {
        String root = "UpdatePINcodeResult";
        Device d = user(mobileUserId);
        if (d == null) return result(root, 20, unknownUser(mobileUserId));
        if (!pin.matches("\\d+")) return result(root, 21, "The PIN code must be digits.");
        d.pin = pin;
        return result(root, 0, null);
    }

    /**
     * Lists the checks that meet every criterion used ("empty" or 0 leaves one out): name words
     * within the full name, document number, reference number, barcode. A refusal is one record with
     * an errorCodeField, since the app reads nothing outside records.
     */
    Xml search(String mobileUserId, String includeImages, String includePassPhoto, String name, String documentNumber,
            String referenceNumber, String barcode) throws IOException {
        Xml xml = new Xml("SearchResult");
        long barcodeNumber;
        try {
            barcodeNumber = Long.parseLong(barcode);
        } catch (NumberFormatException e) {
            barcodeNumber = 0;
        }
        if (user(mobileUserId) == null) return refusal(xml, 20, unknownUser(mobileUserId));
        if (unused(name) && unused(documentNumber) && unused(referenceNumber) && barcodeNumber == 0) {
            return refusal(xml, 30, "Give a name, document number, reference number or barcode.");
        }
        for (Check c : checks) {
            String fullName = c.fields.getOrDefault("fullNameField", "").toLowerCase(Locale.ROOT);
            if (!unused(name) && !Arrays.stream(name.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(fullName::contains)) continue;
            if (!unused(documentNumber) && !documentNumber.equalsIgnoreCase(c.fields.get("documentnumberField"))) continue;
            if (!unused(referenceNumber) && !referenceNumber.equalsIgnoreCase(c.ref())) continue;
            if (barcodeNumber != 0 && barcodeNumber != c.barcode) continue;
            xml.open(RECORD);
            c.fields.forEach(xml::el);
            for (Map.Entry<String, Path> image : c.images.entrySet()) {
                boolean wanted = image.getKey().equals("passPhotoField") ? includePassPhoto.equals("true") : includeImages.equals("true");
                if (wanted && Files.size(image.getValue()) > 0) {
                    xml.el(image.getKey(), base64(image.getValue()));
                }
            }
            xml.close(RECORD);
        }
        return xml;
    }

    /** Records the user's verdict (true: the person matches the pass photo) on the check named. */
    Xml validatePerson(String mobileUserId, String referenceNumber, String yesNo) throws IOException {
        String root = "ValidatePersonResult";
        Device d = user(mobileUserId);
        Check c = byRef(referenceNumber);
        if (d == null) return result(root, 20, unknownUser(mobileUserId));
        if (c == null) return result(root, 31, unknownReference(referenceNumber));
        if (!yesNo.equals("true") && !yesNo.equals("false")) return result(root, 32, "The answer must be true or false.");
        c.fields.put("visualCheckCompletedField", "true");
        c.fields.put("passphotoOKField", yesNo);
        c.note("ValidatePerson by mobile user " + d.mobileId + ": the person "
                + (yesNo.equals("true") ? "matches" : "does not match") + " the pass photo");
        return result(root, 0, null);
    }

    /** Writes a report of the check named to the outbox, addressed to the given address or none. */
    Xml sendReport(String mobileUserId, String referenceNumber, String email) throws IOException {
        String root = "SendReportResult";
        Device d = user(mobileUserId);
        Check c = byRef(referenceNumber);
        if (d == null) return result(root, 20, unknownUser(mobileUserId));
        if (c == null) return result(root, 31, unknownReference(referenceNumber));
        String to = unused(email) ? "(none)" : email;
        StringBuilder mail = new StringBuilder("To: " + to + "\nSubject: ID check report " + c.ref()
                + "\nRequested-By: mobile user " + d.mobileId + "\n\n");
        c.fields.forEach((field, value) -> mail.append(field).append(": ").append(value).append('\n'));
        Path file = mOutbox.resolve("report-" + ++mReports + "-" + c.dir().getFileName() + ".txt");
        Files.writeString(file, mail);
        c.note("SendReport by mobile user " + d.mobileId + " to " + to + ": outbox/" + file.getFileName());
        return result(root, 0, null);
    }

    /**
     * Records an uploaded check under its ClientRef with its images. It waits for the back office,
     * which reads no person data here; the front of the ID, which holds the pass photo, stands for it.
     */
    Xml upload(byte[] body, String contentType) throws IOException {
        String root = "UploadDataResult";
        Map<String, Part> parts = multipart(body, contentType == null ? "" : contentType);
        String qrCode = text(parts.get("QRcode")), ref = text(parts.get("ClientRef")), mobileUserId = text(parts.get("MobileUserID"));
        Code code = qrCode == null ? null : codes.get(qrCode);
        if (code == null || code.expired()) return result(root, 1, "The QR code is unknown or has expired.");
        if (ref == null || ref.isBlank()) return result(root, 40, "The ClientRef is missing.");
        if (mobileUserId != null && !mobileUserId.equals("0") && user(mobileUserId) == null) {
            return result(root, 20, unknownUser(mobileUserId));
        }
        Check c = new Check();
        c.fields.put("clientRefField", ref);
        c.fields.put("dateCheckedField", LocalDateTime.now().format(STAMP));
        c.fields.put("adminstrativeResultField", "Er_Pending");
        c.fields.put("statusField", "1");
        Path dir = c.dir();
        StringBuilder form = new StringBuilder();
        for (Part p : parts.values()) {
            if (p.filename() == null) form.append(p.name()).append('=').append(text(p)).append('\n');
            else Files.write(dir.resolve(p.name() + ".jpg"), p.data());
        }
        Files.writeString(dir.resolve("form.properties"), form);
        if (parts.containsKey("IDImage1")) {
            c.images.put("passPhotoField", dir.resolve("IDImage1.jpg"));
            c.images.put("frontsideImageCroppedField", dir.resolve("IDImage1.jpg"));
        }
        if (parts.containsKey("IDImage2")) c.images.put("backsideImageCroppedField", dir.resolve("IDImage2.jpg"));
        checks.add(c);
        c.note("Uploaded with QR code " + qrCode + " by mobile user " + (mobileUserId == null ? "0" : mobileUserId)
                + ", images: " + parts.values().stream().filter(p -> p.filename() != null).map(Part::name).toList());
        return result(root, 0, null).el("UniqueID", c.fields.get("uniqueGUIDField"));
    }

    // Helpers

    /** Splits a multipart/form-data body into its named parts. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) return parts;
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(name.group(1), filename.find() ? filename.group(1) : null,
                        Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String text(Part part) {
        return part == null ? null : new String(part.data(), StandardCharsets.UTF_8);
    }

    /** A file in standard Base64. */
    static String base64(Path file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) list.add(e);
        }
        return list;
    }

    /** The app sends "empty" for a text value it has not got. */
    static boolean unused(String value) {
        return value == null || value.isBlank() || value.equals("empty");
    }

    Device user(String mobileUserId) {
        try {
            return devices.get(Long.parseLong(mobileUserId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Device byPhone(String phoneId) {
        return devices.values().stream().filter(d -> d.phoneId.equals(phoneId)).findFirst().orElse(null);
    }

    /** The latest check under a reference (the app sends the QR code when no reference was typed). */
    Check byRef(String referenceNumber) {
        for (int i = checks.size() - 1; i >= 0; i--) {
            if (checks.get(i).ref().equalsIgnoreCase(referenceNumber)) return checks.get(i);
        }
        return null;
    }

    static String unknownUser(String mobileUserId) {
        return "Unknown mobile user: " + mobileUserId + ".";
    }

    static String unknownReference(String referenceNumber) {
        return "Unknown reference number: " + referenceNumber + ".";
    }

    /** An answer with ErrorID, ErrorMessage and SuccesFull (true when errorId is 0). */
    static Xml result(String root, int errorId, String message) {
        return new Xml(root).el("ErrorID", errorId).el("ErrorMessage", message).el("SuccesFull", errorId == 0);
    }

    static Xml refusal(Xml xml, int errorCode, String message) {
        return xml.open(RECORD).el("errorCodeField", errorCode).el("errorMessageField", message).close(RECORD);
    }

    /** A UTF-8 XML answer with no whitespace around values; a null value leaves its element out. */
    static final class Xml {
        final String root;
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

        Xml(String root) {
            this.root = root;
            open(root);
        }

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        Xml el(String name, Object value) {
            if (value == null) return this;
            open(name);
            sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            return close(name);
        }

        byte[] toBytes() {
            return (sb + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
        }
    }
}

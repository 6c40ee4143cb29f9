/*
 * Stand-in for the EU VIES checkVat SOAP service, not the real service: it knows no registered
 * businesses. It answers checkVat for the country code and number it is sent, by this rule:
 *
 *   A number (sent without its country prefix) is valid when it is made of digits only, has at
 *   least 3 of them, and its last two digits equal 97 minus (the number formed by the other
 *   digits, mod 97) -- the Belgian check-digit rule, applied here to every member state.
 *   Example: 1234567894 is valid (12345678 mod 97 = 3, 97 - 3 = 94); 1234567895 is not.
 *
 * A valid number gets a made-up name and address; an invalid one gets "---" for both, as VIES
 * does. A country code VIES doesn't know (it uses EL for Greece and XI for Northern Ireland) or
 * an empty number gives the SOAP fault INVALID_INPUT (HTTP 500, as SOAP 1.1 faults are sent).
 * The reply is a SOAP 1.1 envelope with checkVatResponse in the default namespace
 * (unprefixed elements: countryCode, vatNumber, requestDate, valid, name, address).
 *
 * Start for a manual run (port 8092 unless given):
 *   java stubs/servers/src/main/java/be/tallenex/standin/VatCheckStandIn.java 8092
 * and point vat.vies-api-url at http://127.0.0.1:8092/taxation_customs/vies/services/checkVatService
 */
package be.tallenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VatCheckStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 8092;
    public static final String PATH = "/taxation_customs/vies/services/checkVatService";

    /** The member-state codes VIES takes: EL for Greece, XI for Northern Ireland. */
    private static final Set<String> VIES_CODES = Set.of(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "EL", "ES", "FI", "FR", "HR", "HU",
            "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK", "XI");

    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private VatCheckStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::checkVat);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static VatCheckStandIn start(int port) throws IOException {
        return new VatCheckStandIn(port);
    }

    /** The address vat.vies-api-url is pointed at. */
    public String checkVatUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The stand-in's validity rule, see the top of this file. */
    public static boolean isValid(String number) {
        if (number == null || !number.matches("\\d{3,}")) {
            return false;
        }
        BigInteger base = new BigInteger(number.substring(0, number.length() - 2));
        int check = Integer.parseInt(number.substring(number.length() - 2));
        return NINETY_SEVEN.subtract(base.mod(NINETY_SEVEN)).intValue() == check;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        VatCheckStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("VIES checkVat stand-in (not the real service) at " + standIn.checkVatUrl());
    }

    private void checkVat(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, fault("soap:Client", "Only POST is served"));
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String countryCode = element(request, "countryCode");
        String vatNumber = element(request, "vatNumber");
        if (!request.contains("checkVat") || countryCode == null || vatNumber == null) {
            send(exchange, 500, fault("soap:Client", "INVALID_INPUT"));
            return;
        }
        countryCode = countryCode.trim().toUpperCase();
        vatNumber = vatNumber.replaceAll("\\s", "").toUpperCase();
        if (!VIES_CODES.contains(countryCode) || vatNumber.isEmpty() || !vatNumber.matches("[0-9A-Z+*.]+")) {
            send(exchange, 500, fault("soap:Server", "INVALID_INPUT"));
            return;
        }

        boolean valid = isValid(vatNumber);
        String name = valid ? "Stand-in company " + countryCode + vatNumber : "---";
        String address = valid ? "Standinstraat 1\n1000 Standinstad" : "---";
        String requestDate = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE);
        send(exchange, 200, """
                <?xml version="1.0" encoding="UTF-8"?>
                <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
                  <soap:Body>
                    <checkVatResponse xmlns="urn:ec.europa.eu:taxud:vies:services:checkVat:types">
                      <countryCode>%s</countryCode>
                      <vatNumber>%s</vatNumber>
                      <requestDate>%s</requestDate>
                      <valid>%s</valid>
                      <name>%s</name>
                      <address>%s</address>
                    </checkVatResponse>
                  </soap:Body>
                </soap:Envelope>""".formatted(escape(countryCode), escape(vatNumber), requestDate, valid,
                escape(name), escape(address)));
    }

    /** The text of the first element with this local name, whatever its prefix, or null. */
    private static String element(String xml, String localName) {
        Matcher matcher = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</(?:[\\w.-]+:)?" + localName + ">")
                .matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String fault(String code, String faultString) {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
                  <soap:Body>
                    <soap:Fault>
                      <faultcode>%s</faultcode>
                      <faultstring>%s</faultstring>
                    </soap:Fault>
                  </soap:Body>
                </soap:Envelope>""".formatted(code, faultString);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

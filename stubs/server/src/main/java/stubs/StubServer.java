// Stands in for every server the app talks to, on this machine's loopback: the CUP FHIR API under /cup/
// (base_url), the FSE health-record API under /fse/ (url_fse), the SPID sign-in page /spid/login with its
// return URL /spid/fine (url_fse_auth, url_fse_end) and the payment page /pagamento (url_pay).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * One HttpServer bound to loopback (port from the first argument, else 8089) routes each request
 * by path prefix to Cup, Fse, the SPID form or the payment page, wrapping it in a Req that strips
 * the prefix, decodes path segments and query, and reads the whole body. All handling runs inside
 * a lock on Store.class, so requests are handled one at a time over the shared Store state. A Fail
 * becomes a JSON error with its own status, and any other exception becomes a 500 with code 99999.
 * Under /fse/ the error body comes from Fse.error, elsewhere from Cup.error, and the exchange is
 * closed whatever happens.
 */
public final class StubServer {

    /** A failed call: HTTP status, error code and the Italian message the app shows. */
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** One request: method, path below its API prefix, query, body. */
    static final class Req {
        final HttpExchange x; final String method; final String[] path; final Map<String, List<String>> query; final String body;
        Req(HttpExchange x, String prefix) throws IOException {
            this.x = x; this.method = x.getRequestMethod();
            String p = x.getRequestURI().getRawPath().substring(prefix.length());
            this.path = Arrays.stream(p.split("/")).filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
            this.query = parseQuery(x.getRequestURI().getRawQuery());
            this.body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        String q(String name) { List<String> v = query.get(name); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> qs(String name) { return query.getOrDefault(name, List.of()); }
        int qi(String name, int def) { try { return Integer.parseInt(q(name)); } catch (Exception e) { return def; } }
        String header(String name) { return x.getRequestHeaders().getFirst(name); }
        String host() { String h = header("Host"); return "http://" + (h == null ? "localhost:8089" : h); }
        boolean is(String m, int n, String... fixed) {
            if (!method.equals(m) || path.length != n) return false;
            for (int i = 0; i < fixed.length; i++) if (fixed[i] != null && !fixed[i].equals(path[i])) return false;
            return true;
        }
        /** The CF the token in X-Auth was minted for, or 401. */
        String logged() {
            String t = header("X-Auth");
            String cf = Store.blank(t) ? null : Store.tokens.get(t);
            if (cf == null) throw new Fail(401, "401", "Sessione scaduta: effettuare di nuovo l'accesso");
            return cf;
        }
        /** The citizen cf, if the token may act for it: 401 without a valid token, 403 for someone else, 404 if unknown. */
        Store.Citizen authFor(String cf) {
            String me = logged();
            if (Store.blank(cf)) throw new Fail(400, "E400", "Codice fiscale mancante");
            if (!Store.allowed(me, cf)) throw new Fail(403, "403", "Non si e' autorizzati a operare per l'assistito " + cf);
            Store.Citizen c = Store.citizen(cf);
            if (c == null) throw new Fail(404, "E404", "Assistito non trovato");
            return c;
        }
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
        }
        return m;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=utf-8", Store.utf8(body));
    }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        send(x, 302, "text/html; charset=utf-8", Store.utf8("<a href=\"" + esc(location) + "\">Continua</a>"));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:1.5em}td{padding:.2em .8em .2em 0}</style>"
                + "</head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- SPID sign-in stand-in: a form that takes a fiscal code and sends the browser to url_fse_end ----
    static void spid(Req r) throws IOException {
        if (r.is("GET", 1, "fine")) {
            StringBuilder b = new StringBuilder("<p>Accesso concluso. Parametri ricevuti:</p><table>");
            r.query.forEach((k, v) -> b.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(String.join(", ", v))).append("</td></tr>"));
            send(r.x, 200, "text/html; charset=utf-8", Store.utf8(page("SPID", b + "</table>")));
            return;
        }
        if (!r.is("GET", 1, "login")) throw new Fail(404, "E404", "Pagina non trovata");
        String cf = r.q("codiceFiscale");
        String end = r.host() + "/spid/fine";
        // Unlike a real SPID identity provider, which authenticates the user with credentials, any
        // fiscal code known to Store signs in at once with no password. The browser is then
        // redirected to /spid/fine with a random uidLogin valid for 30 days. An unknown code
        // instead comes back with errorCode AUTH01.
        if (cf != null) {
            Store.Citizen c = Store.citizen(cf.trim());
            if (c == null) {
                redirect(r.x, end + "?errorCode=AUTH01&errorMessage=" + enc("Codice fiscale non riconosciuto"));
                return;
            }
            String uid = UUID.randomUUID().toString();
            String expiry = LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            Store.loginUids.put(uid, new String[]{c.cf, expiry});
            redirect(r.x, end + "?uidLogin=" + uid + "&uidLoginExpirationDate=" + expiry);
            return;
        }
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"/spid/login\"><p><label>Codice fiscale<br>"
                + "<input name=\"codiceFiscale\" size=\"20\" maxlength=\"16\" autocapitalize=\"characters\"></label></p>"
                + "<p><button type=\"submit\">Entra con SPID</button></p></form><p>Identita' di prova:</p><ul>");
        for (Store.Citizen c : Store.citizens.values())
            b.append("<li><a href=\"/spid/login?codiceFiscale=").append(c.cf).append("\">").append(esc(c.fullName())).append(" - ").append(c.cf).append("</a></li>");
        send(r.x, 200, "text/html; charset=utf-8", Store.utf8(page("Accesso con SPID", b + "</ul>")));
    }

    // ---- payment stand-in: shows what it was given ----
    static void pay(Req r) throws IOException {
        // Unlike a real payment page, nothing is charged or checked here. The four expected
        // parameters are listed first, each shown empty when absent, followed by any other query
        // parameters.
        StringBuilder b = new StringBuilder("<p>Pagamento della prenotazione.</p><table>");
        for (String k : List.of("codiceFiscale", "codiceDocumento", "email", "w_page"))
            b.append("<tr><td>").append(k).append("</td><td>").append(esc(r.q(k))).append("</td></tr>");
        r.query.forEach((k, v) -> {
            if (!List.of("codiceFiscale", "codiceDocumento", "email", "w_page").contains(k))
                b.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(String.join(", ", v))).append("</td></tr>");
        });
        send(r.x, 200, "text/html; charset=utf-8", Store.utf8(page("Pagamento online", b + "</table>")));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Cup.enc(Cup.patient(Store.citizens.values().iterator().next(), false));   // seed and warm HAPI up before listening
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            boolean fse = path.startsWith("/fse/");
            try {
                synchronized (Store.class) {
                    if (path.startsWith("/cup/")) Cup.handle(new Req(x, "/cup/"));
                    else if (fse) Fse.handle(new Req(x, "/fse/"));
                    else if (path.startsWith("/spid/")) spid(new Req(x, "/spid/"));
                    else if (path.equals("/pagamento")) pay(new Req(x, "/pagamento"));
                    else throw new Fail(404, "E404", "Risorsa non trovata: " + path);
                }
            } catch (Fail f) {
                if (fse) json(x, f.status, Fse.error(f));
                else json(x, f.status, Cup.error(f));
            } catch (Exception e) {
                e.printStackTrace();
                Fail f = new Fail(500, "99999", "Errore interno del servizio: " + e);
                if (fse) json(x, 500, Fse.error(f));
                else json(x, 500, Cup.error(f));
            } finally {
                x.close();
            }
        });
        server.start();
        System.out.println("stub server on " + port);
    }
}

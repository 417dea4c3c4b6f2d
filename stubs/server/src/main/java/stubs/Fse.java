// Stands in for the FSE health-record API (R.string.url_fse): authorization and registration, profile and consents,
// notifications and operations log, documents (list, menu, file, upload, attributes, delete), celiac credit and the
// COVID monitoring upload. JSON shapes follow the app's Gson models (model/fse/**, model/monitoring/**).
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.Store.Citizen;
import stubs.Store.Doc;
import stubs.StubServer.Fail;
import stubs.StubServer.Req;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

/**
 * Serves a health-record JSON API from in-memory Store data: handle picks an endpoint method by
 * the request method plus the joined path, and successful replies go through ok, which wraps the
 * payload in a success envelope with a random flowId. Failures are thrown as Fail, and error
 * builds the matching failure envelope. autorizzazione trades an unexpired loginUID for a random
 * token kept in Store.tokens and returned in the X-Auth header, which later calls resolve through
 * r.authFor or r.logged. Changes mutate Citizen and Doc objects and log them via Store.log, and
 * list endpoints are cut by page into 1-based from..to windows.
 */
final class Fse {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Map<String, String[]> TIPI = new LinkedHashMap<>();   // upload types: codice -> {descrizione, categoria}
    static {
        TIPI.put("10", new String[]{"Prescrizione specialistica cartacea", "PRESCRIZIONE"});
        TIPI.put("20", new String[]{"Prescrizione farmaceutica cartacea", "PRESCRIZIONE"});
        TIPI.put("21", new String[]{"Documentazione di ricovero", "RICOVERO"});
        TIPI.put("RPS", new String[]{"Referto", "REFERTO"});
        TIPI.put("VA", new String[]{"Certificato vaccinale", "VACCINAZIONE"});
        TIPI.put("A0", new String[]{"Documento generico", "ALTRO"});
        TIPI.put("F2", new String[]{"Fotografia o immagine", "ALTRO"});
    }
    static final Map<String, String> MENU = new LinkedHashMap<>();
    static {
        MENU.put("TUTTI", "Tutti i documenti"); MENU.put("REFERTO", "Referti"); MENU.put("PRESCRIZIONE", "Prescrizioni");
        MENU.put("RICOVERO", "Ricoveri"); MENU.put("VACCINAZIONE", "Vaccinazioni"); MENU.put("ALTRO", "Altri documenti");
        MENU.put("PREFERITI", "Preferiti"); MENU.put("ARCHIVIATI", "Archiviati");
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String error(Fail f) {
        return GSON.toJson(m("success", false, "flowId", UUID.randomUUID().toString(), "messaggio", f.getMessage(), "info", null,
                "warning", null, "errors", List.of(m("code", f.code, "level", "ERROR", "messaggio", f.getMessage(), "retry", false)), "payload", null));
    }

    static void ok(Req r, Object payload) throws IOException {
        StubServer.json(r.x, 200, GSON.toJson(m("success", true, "flowId", UUID.randomUUID().toString(), "messaggio", "", "info", null,
                "warning", null, "errors", null, "payload", payload)));
    }

    static JsonObject body(Req r) {
        try {
            return JsonParser.parseString(r.body).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail(400, "E400", "Richiesta non valida");
        }
    }

    static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    static Boolean bool(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsBoolean(); }
    static double round(double d) { return Math.round(d * 100) / 100.0; }

    static void handle(Req r) throws IOException {
        switch (r.method + " " + String.join("/", r.path)) {
            case "GET authentication/autorizzazione" -> autorizzazione(r);
            case "GET authentication/inizioRegistrazione" -> beginRegistration(r);
            case "POST authentication/completaRegistrazione" -> completeRegistration(r);
            case "GET authentication/logout" -> {
                Citizen c = Store.citizen(r.logged());
                Store.tokens.remove(r.header("X-Auth"));
                Store.log(c, "ACCESSO", "Uscita dall'applicazione");
                ok(r, null);
            }
            case "GET profilo/datiAssistito" -> ok(r, profile(r.authFor(r.q("codiceFiscale"))));
            case "POST profilo/modificaConsensi" -> consents(r);
            case "GET notifiche/elencoOperazioni" -> {
                Citizen c = r.authFor(r.q("codiceFiscale"));
                ok(r, page(r, c.ops, null));
            }
            case "GET notifiche/elencoNotificheConfigurabili" -> {
                Citizen c = r.authFor(r.q("codiceFiscale"));
                List<Object> res = new ArrayList<>();
                for (Store.Notif n : c.notifs) res.add(m("notifica", m("codice", n.code, "descrizione", n.descr),
                        "canali", List.of(m("tipo", n.channel, "selezionato", n.selected, "modificabile", n.editable))));
                ok(r, m("results", res, "resultsCount", res.size()));
            }
            case "POST notifiche/modificaNotificheConfigurabili" -> notifications(r);
            case "POST monitoraggio/trasmetti" -> {
                JsonObject d = body(r);
                Store.detections.add(d.toString());
                JsonElement a = d.get("assistito");
                Citizen c = a != null && a.isJsonObject() ? Store.citizen(str(a.getAsJsonObject(), "codiceFiscale")) : null;
                if (c != null) Store.log(c, "MONITORAGGIO", "Trasmissione di una rilevazione (" + str(d, "motivazione") + ")");
                ok(r, null);
            }
            case "GET documenti/elenco" -> documents(r);
            case "GET menu/elencoAssistito" -> menu(r);
            case "GET documenti/file" -> {
                Citizen c = r.authFor(r.q("codiceFiscale"));
                Doc d = find(c, r.q("id"), r.q("origine"));
                ok(r, m("bytes", Base64.getEncoder().encodeToString(d.bytes), "filename", d.filename, "contentType", d.contentType));
            }
            case "GET documenti/categorieTipoDocumenti" -> {
                r.logged();
                List<Object> res = new ArrayList<>();
                for (String cat : List.of("PRESCRIZIONE", "RICOVERO", "REFERTO", "VACCINAZIONE", "ALTRO")) {
                    Doc d = new Doc(); d.categoria = cat; d.tipo = ""; d.tipoDescr = ""; d.documentId = ""; d.label = ""; d.labelTipo = "";
                    List<Object> tipi = new ArrayList<>();
                    TIPI.forEach((k, v) -> { if (v[1].equals(cat)) tipi.add(m("codice", k, "descrizione", v[0], "categoria", cat, "parent", null)); });
                    res.add(result(d, null, tipi));
                }
                ok(r, m("links", m("first", null, "last", null, "next", null, "prev", null), "request", null, "resultsCount", res.size(),
                        "totalCount", res.size(), "results", res));
            }
            case "POST documenti/inserisci" -> upload(r);
            case "POST documenti/modificaAttributi" -> attributes(r);
            case "POST documenti/elimina" -> {
                JsonObject b = body(r);
                Citizen c = r.authFor(str(b, "codiceFiscale"));
                Doc d = find(c, str(b, "id"), str(b, "origine"));
                if (!"USER".equals(d.origine)) throw new Fail(403, "E403", "Si possono eliminare solo i documenti caricati dall'assistito");
                c.docs.remove(d);
                Store.log(c, "DOCUMENTI", "Eliminazione del documento " + d.filename);
                ok(r, null);
            }
            case "GET celiachia/recuperoDati" -> ok(r, celiac(celiac(r)));
            case "GET celiachia/nuovoCodice" -> {
                Citizen c = celiac(r);
                c.celiacCode = Store.newId(8);
                Store.log(c, "CELIACHIA", "Generazione di un nuovo codice di spesa");
                ok(r, celiac(c));
            }
            case "GET celiachia/storico" -> {
                Citizen c = celiac(r);
                LocalDate dal = date(r.q("dal")), al = date(r.q("al"));
                List<Map<String, Object>> rows = new ArrayList<>();
                c.purchases.stream().sorted((a, b) -> b.at.compareTo(a.at))
                        .filter(p -> (dal == null || !p.at.toLocalDate().isBefore(dal)) && (al == null || !p.at.toLocalDate().isAfter(al)))
                        .forEach(p -> rows.add(m("data", p.at.format(Store.TS), "importo", p.amount, "puntoVendita", p.shop, "annullata", p.cancelled)));
                ok(r, page(r, rows, null));
            }
            default -> throw new Fail(404, "E404", "Servizio non disponibile: " + String.join("/", r.path));
        }
    }

    static LocalDate date(String s) {
        try { return Store.blank(s) ? null : LocalDate.parse(s.substring(0, 10)); } catch (Exception e) { return null; }
    }

    /** A from..to window (1-based, inclusive) of rows, with paging links when next is given. */
    static Map<String, Object> page(Req r, List<? extends Object> rows, String nextBase) {
        int from = Math.max(1, r.qi("from", 1)), to = Math.max(from, r.qi("to", from + 24));
        List<? extends Object> win = from > rows.size() ? List.of() : rows.subList(from - 1, Math.min(to, rows.size()));
        String next = nextBase != null && to < rows.size() ? nextBase + "&from=" + (to + 1) + "&to=" + (2 * to - from + 1) : null;
        String first = nextBase != null ? nextBase + "&from=1&to=" + (to - from + 1) : null;
        return m("links", m("first", first, "last", null, "next", next, "prev", null), "request", null,
                "results", win, "resultsCount", win.size(), "totalCount", rows.size());
    }

    static void autorizzazione(Req r) throws IOException {
        String[] login = r.q("loginUID") == null ? null : Store.loginUids.get(r.q("loginUID"));
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        if (login == null || login[1].compareTo(now) < 0) throw new Fail(401, "401", "Accesso non valido o scaduto: accedere di nuovo con SPID");
        Citizen c = Store.citizen(login[0]);
        String token = UUID.randomUUID().toString();
        Store.tokens.put(token, c.cf);
        r.x.getResponseHeaders().set("X-Auth", token);
        if (c.registered) Store.log(c, "ACCESSO", "Accesso all'applicazione");
        ok(r, m("registratoFSE", c.registered, "codiceFiscale", c.cf, "email", c.email, "mailValido", !Store.blank(c.email),
                "cellulare", c.cell, "cellulareValido", !Store.blank(c.cell), "consensiMancanti", c.missing,
                "alimentazione", m("consenso", c.alimentazione, "data", c.consDate)));
    }

    static void beginRegistration(Req r) throws IOException {
        Citizen c = Store.citizen(r.q("codiceFiscale"));
        if (c == null) throw new Fail(404, "E404", "Assistito non presente nell'anagrafe regionale");
        ok(r, m("codiceFiscale", c.cf, "nome", c.nome, "cognome", c.cognome, "dataNascita", c.nascita,
                "auslAssistenza", m("codice", c.ausl, "descrizione", Store.AUSL.get(c.ausl)),
                "comuneNascita", m("codCatasto", c.codCatasto, "codIstat", c.codIstat, "descrizione", c.comune, "provincia", c.prov, "statoComune", "ATTIVO")));
    }

    static void completeRegistration(Req r) throws IOException {
        JsonObject b = body(r);
        Citizen c = Store.citizen(str(b, "codiceFiscale"));
        if (c == null) throw new Fail(404, "E404", "Assistito non presente nell'anagrafe regionale");
        if (!Boolean.TRUE.equals(bool(b, "consensoTrattamentoDati"))) throw new Fail(400, "E400", "E' necessario acconsentire al trattamento dei dati");
        if (!c.registered) { c.registered = true; c.missing = true; }
        if (!Store.blank(str(b, "email"))) c.email = str(b, "email").trim();
        if (!Store.blank(str(b, "cellulare"))) c.cell = str(b, "cellulare").trim();
        if (Store.AUSL.containsKey(str(b, "auslAssistenza"))) c.ausl = str(b, "auslAssistenza");
        Store.log(c, "REGISTRAZIONE", "Registrazione al Fascicolo Sanitario Elettronico");
        ok(r, null);
    }

    static Map<String, Object> profile(Citizen c) {
        Map<String, Object> addr = m("cap", c.cap, "codiceComune", c.codIstat, "comune", c.comune, "indirizzo", c.indirizzo, "provincia", c.prov);
        List<Object> medici = new ArrayList<>();
        if (c.medico != null) medici.add(m("nome", c.medico.given().toUpperCase(), "cognome", c.medico.family().toUpperCase(), "fiscalCode", c.medico.cf(),
                "dataDal", "2015-01-01", "dataAl", "", "azienda", Store.AUSL.get(c.ausl), "indirizzo", "Via Emilia 101, Bologna",
                "telefono", "051 6001234", "cellulare", "", "email", c.medico.family().toLowerCase() + "@medici.example.it", "ncp", "",
                "tipoMedico", "PLS".equals(c.tipoMedico) ? m("codice", "PLS", "descrizione", "Pediatra di libera scelta")
                        : m("codice", "MMG", "descrizione", "Medico di medicina generale"),
                "ambulatori", List.of(m("indirizzo", "Via Emilia 101, Bologna", "telefono", "051 6001234", "lunedi", "9-12", "martedi", "15-18",
                        "mercoledi", "9-12", "giovedi", "15-18", "venerdi", "9-12", "sabato", null, "domenica", null))));
        List<Object> ricevute = new ArrayList<>(), effettuate = new ArrayList<>();
        for (String t : c.tutelati) ricevute.add(delega(Store.citizen(t), c));
        if (c.tutore != null) effettuate.add(delega(Store.citizen(c.tutore), c));
        return m("codiceFiscale", c.cf, "nome", c.nome, "cognome", c.cognome, "sesso", c.sesso, "dataNascita", c.nascita,
                "comuneNascita", c.comune, "luogoNascita", c.comune + " (" + c.prov + ")", "cittadinanza", "ITALIANA", "email", c.email,
                "cellulare", c.cell, "foto", "", "celiaco", c.celiaco, "consensiMancanti", c.missing,
                "auslAssistenza", m("codice", c.ausl, "descrizione", Store.AUSL.get(c.ausl)),
                "auslResidenza", m("codice", c.ausl, "descrizione", Store.AUSL.get(c.ausl)),
                "fasciaReddito", m("codice", c.fascia, "descrizione", c.fasciaDescr), "esenzioni", c.esenzioni,
                "residenza", addr, "domicilio", addr,
                "alimentazione", m("consenso", c.alimentazione, "data", c.consDate),
                "consegnaFse", m("consenso", c.consegna, "data", c.consDate),
                "consultazione", m("consenso", c.consultazione, "data", c.consDate),
                "recuperoStorico", m("consenso", c.storico, "data", c.consDate),
                "visibilita", m("codice", c.visibilita, "descrizione", visibilita(c.visibilita)),
                "medici", medici, "delegheEffettuate", effettuate, "delegheRicevute", ricevute);
    }

    static Map<String, Object> delega(Citizen who, Citizen me) {
        return m("tipo", "TUTELA", "stato", "ATTIVA", "profilo", m("codice", "GENITORE", "descrizione", "Genitore o tutore legale"),
                "nome", who.nome, "cognome", who.cognome, "codiceFiscale", who.cf, "indirizzo", who.indirizzo,
                "dataRichiesta", "2015-07-01", "dataInizio", "2015-07-01", "dataFine", null, "dataRevoca", null, "dataRifiuto", null);
    }

    static String visibilita(String code) {
        return switch (code) {
            case "TUTTI" -> "Tutti i professionisti sanitari che ti hanno in cura";
            case "MMG_PLS" -> "Solo il medico o pediatra di famiglia";
            default -> "";
        };
    }

    static void consents(Req r) throws IOException {
        JsonObject b = body(r);
        Citizen c = r.authFor(str(b, "codiceFiscale"));
        c.alimentazione = Boolean.TRUE.equals(bool(b, "alimentazione"));
        c.consegna = Boolean.TRUE.equals(bool(b, "consegnaFSE"));
        c.consultazione = Boolean.TRUE.equals(bool(b, "consultazione"));
        c.storico = Boolean.TRUE.equals(bool(b, "recuperoStorico"));
        c.consDate = LocalDate.now().toString();
        String vis = str(b, "codiceVisibilita");
        if (!Store.blank(vis)) c.visibilita = vis;
        else if (c.consultazione && Store.blank(c.visibilita)) c.visibilita = "TUTTI";
        c.missing = false;
        Store.log(c, "CONSENSI", "Modifica dei consensi: alimentazione " + yn(c.alimentazione) + ", consegna " + yn(c.consegna)
                + ", consultazione " + yn(c.consultazione) + ", recupero storico " + yn(c.storico));
        ok(r, null);
    }

    static String yn(boolean b) { return b ? "si'" : "no"; }

    static void notifications(Req r) throws IOException {
        JsonObject b = body(r);
        Citizen c = r.authFor(str(b, "codiceFiscale"));
        Map<Store.Notif, Boolean> changes = new LinkedHashMap<>();
        JsonElement list = b.get("notifiche");
        if (list != null && list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            Store.Notif found = c.notifs.stream().filter(x -> x.code.equals(str(n, "codiceNotifica")) && x.channel.equals(str(n, "tipoCanale")))
                    .findFirst().orElseThrow(() -> new Fail(404, "E404", "Notifica non configurabile: " + str(n, "codiceNotifica")));
            boolean sel = Boolean.TRUE.equals(bool(n, "selezionato"));
            if (sel != found.selected && !found.editable) throw new Fail(400, "E400", "La notifica \"" + found.descr + "\" non e' modificabile");
            changes.put(found, sel);
        }
        changes.forEach((n, sel) -> {
            if (n.selected != sel) Store.log(c, "NOTIFICHE", (sel ? "Attivazione" : "Disattivazione") + " della notifica \"" + n.descr + "\" via " + n.channel);
            n.selected = sel;
        });
        ok(r, null);
    }

    // ---- documents ----
    static Predicate<Doc> filter(String idMenu) {
        return switch (idMenu == null ? "TUTTI" : idMenu) {
            case "TUTTI" -> d -> !d.archiviato;
            case "PREFERITI" -> d -> d.preferito;
            case "ARCHIVIATI" -> d -> d.archiviato;
            case "PRESCRIZIONI_FARMA_EROGABILI" -> d -> !d.archiviato && "EROGABILE".equals(d.statoRicetta) && (d.tipo.equals("PDEMF") || d.tipo.equals("PDEMB"));
            default -> d -> !d.archiviato && d.categoria.equals(idMenu);
        };
    }

    static void documents(Req r) throws IOException {
        Citizen c = r.authFor(r.q("codiceFiscale"));
        String idMenu = r.q("idMenu") == null ? "TUTTI" : r.q("idMenu");
        List<Object> rows = new ArrayList<>();
        c.docs.stream().filter(filter(idMenu)).sorted((a, b) -> b.data.compareTo(a.data)).forEach(d -> rows.add(result(d, c, List.of())));
        Map<String, Object> p = page(r, rows, r.host() + "/fse/documenti/elenco?codiceFiscale=" + c.cf + "&idMenu=" + StubServer.enc(idMenu));
        int from = Math.max(1, r.qi("from", 1));
        p.put("request", m("codiceFiscale", c.cf, "from", from, "to", Math.max(from, r.qi("to", from + 24)), "idMenu", idMenu, "dal", null, "al", null));
        ok(r, p);
    }

    static void menu(Req r) throws IOException {
        Citizen c = r.authFor(r.q("codiceFiscale"));
        List<Object> res = new ArrayList<>();
        MENU.forEach((id, descr) -> res.add(m("id", id, "descrizione", descr, "count", c.docs.stream().filter(filter(id)).count(),
                "funzioneVeloce", false, "parentId", null,
                "link", r.host() + "/fse/documenti/elenco?codiceFiscale=" + c.cf + "&from=1&to=20&idMenu=" + id)));
        ok(r, m("results", res, "resultsCount", res.size()));
    }

    static Doc find(Citizen c, String id, String origine) {
        for (Doc d : c.docs) if (String.valueOf(d.id).equals(id) && (Store.blank(origine) || d.origine.equals(origine))) return d;
        throw new Fail(404, "E404", "Documento non trovato");
    }

    /** A document as the app's DocumentFSEResponse.Payload.Result (every key present; three shapes by objectType). */
    static Map<String, Object> result(Doc d, Citizen c, List<Object> tipi) {
        Map<String, Object> m = m("id", d.id, "documentId", d.documentId, "origine", d.origine, "objectType", d.objectType,
                "categoria", d.categoria, "tipoDocumento", m("codice", d.tipo, "descrizione", d.tipoDescr, "categoria", d.categoria, "parent", null),
                "tipiDocumento", tipi, "dataEmissione", d.data, "dataScadenza", d.scadenza,
                "emittente", m("codice", d.emittenteCod, "descrizione", d.emittente), "strutturaErogante", d.struttura, "medicoRefertante", d.medico,
                "prescrittore", m("codiceFiscale", "", "cognome", d.prescrittoreCognome, "nome", d.prescrittoreNome),
                "medicoScelto", c != null && c.medico != null && "02".equals(d.tipo) ? m("cognome", c.medico.family(), "nome", c.medico.given()) : m("cognome", null, "nome", null),
                "statoRicetta", m("codice", d.statoRicetta, "descrizione", d.statoRicetta.isEmpty() ? "" : "Erogabile"),
                "labelStato", m("descrizione", d.label, "tipo", d.labelTipo),
                "visibilita", m("codice", d.visibilita, "descrizione", "TUTTI".equals(d.visibilita) ? "Visibile ai professionisti" : "Solo io"),
                "visibilitaModificabile", d.visibilitaModificabile, "preferito", d.preferito, "archiviato", d.archiviato,
                "dematerializzata", d.dema, "consegnatoOnline", false, "documentoSole", !"USER".equals(d.origine),
                "farmaci", d.farmaci, "prenotazioni", d.prenotazioni, "quesitoDiagnostico", d.quesito, "priorita", "", "note", d.note,
                "link", "", "tags", List.of(), "tsIndicizzazione", d.data == null ? "" : d.data);
        switch (d.objectType) {
            case "librettoSanitario" -> {
                List<Object> es = new ArrayList<>();
                for (Map<String, Object> e : c.esenzioni) {
                    Map<String, Object> x = new LinkedHashMap<>(e);
                    x.put("inizioValidita", e.get("inizioValidita") + "T00:00:00"); x.put("fineValidita", e.get("fineValidita") + "T00:00:00");
                    es.add(x);
                }
                m.put("prestazioni", ""); m.put("esenzione", es); m.put("fasciaReddito", m("codice", c.fascia, "descrizione", c.fasciaDescr));
            }
            case "prescrizioneSpecialistica" -> {
                List<Object> ps = new ArrayList<>();
                String idPren = d.prenotazioni.isEmpty() ? "" : (String) d.prenotazioni.get(0).get("id");
                for (int i = 0; i < d.prestazioni.size(); i++)
                    ps.add(m("branca", "002", "codCatSole", "", "descrizione", d.prestazioni.get(i), "dmr", "", "idPrenotazione", idPren, "progressivo", i + 1));
                m.put("prestazioni", ps); m.put("esenzione", ""); m.put("fasciaReddito", "");
            }
            default -> { m.put("prestazioni", d.prestazioni); m.put("esenzione", ""); m.put("fasciaReddito", ""); }
        }
        return m;
    }

    static String normDate(String s) {
        if (Store.blank(s)) return null;
        if (s.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) return s.substring(0, 19);
        if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) return s.substring(0, 10) + "T00:00:00";
        throw new Fail(400, "E400", "Data non valida: " + s);
    }

    static void upload(Req r) throws IOException {
        JsonObject b = body(r);
        Citizen c = r.authFor(str(b, "codiceFiscale"));
        String[] tipo = TIPI.get(str(b, "codiceTipoDocumento"));
        if (tipo == null) throw new Fail(400, "E400", "Tipo di documento non valido");
        byte[] bytes;
        try { bytes = Base64.getMimeDecoder().decode(Objects.toString(str(b, "file"), "")); } catch (IllegalArgumentException e) { bytes = new byte[0]; }
        if (bytes.length == 0) throw new Fail(400, "E400", "Il file del documento e' mancante o non valido");
        Doc d = new Doc();
        d.id = Store.nextDocId++; d.origine = "USER"; d.objectType = "documentoAssistito"; d.tipo = str(b, "codiceTipoDocumento");
        d.tipoDescr = tipo[0]; d.categoria = tipo[1]; d.documentId = "USR" + d.id; d.visibilita = "NULL";
        String data = normDate(str(b, "data"));
        d.data = data == null ? LocalDateTime.now().withNano(0).format(Store.TS) : data;
        d.scadenza = normDate(str(b, "finevalidita"));
        d.emittente = Objects.toString(str(b, "azienda"), "");
        d.struttura = Store.blank(str(b, "ambulatorio")) ? str(b, "repartoDimissione") : str(b, "ambulatorio");
        d.medico = str(b, "medico");
        if (!Store.blank(str(b, "prestazioni"))) d.prestazioni.add(str(b, "prestazioni"));
        d.note = String.join(" - ", Arrays.stream(new String[]{str(b, "descrizione"), str(b, "note")}).filter(s -> !Store.blank(s)).toList());
        String name = Objects.toString(str(b, "nomeFile"), "").replaceAll(".*[/\\\\]", "").replace("..", "").trim();
        String lower = name.toLowerCase(Locale.ROOT);
        d.contentType = lower.endsWith(".pdf") || (bytes.length > 3 && bytes[0] == '%' && bytes[1] == 'P') ? "application/pdf"
                : lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") || (bytes[0] & 0xff) == 0xff ? "image/jpeg"
                : "application/octet-stream";
        d.filename = name.isEmpty() ? "documento_" + d.id + (d.contentType.equals("application/pdf") ? ".pdf" : d.contentType.equals("image/png") ? ".png" : ".jpg") : name;
        d.bytes = bytes;
        c.docs.add(0, d);
        Store.log(c, "DOCUMENTI", "Caricamento del documento " + d.filename + " (" + d.tipoDescr + ")");
        ok(r, null);
    }

    static void attributes(Req r) throws IOException {
        JsonObject b = body(r);
        Citizen c = r.authFor(str(b, "codiceFiscale"));
        Doc d = find(c, str(b, "id"), str(b, "origine"));
        Boolean pref = bool(b, "preferito"), arch = bool(b, "archiviato");
        String vis = str(b, "codiceVisibilita");
        vis = vis == null ? d.visibilita : "TUTTI".equals(vis) ? "TUTTI" : "NULL";
        if (!vis.equals(d.visibilita) && !d.visibilitaModificabile) throw new Fail(403, "E403", "La visibilita' di questo documento non e' modificabile");
        String what = d.tipoDescr + " del " + d.data.substring(0, 10);
        if (pref != null && pref != d.preferito) Store.log(c, "DOCUMENTI", (pref ? "Aggiunto ai preferiti: " : "Rimosso dai preferiti: ") + what);
        if (arch != null && arch != d.archiviato) Store.log(c, "DOCUMENTI", (arch ? "Archiviato: " : "Ripristinato dall'archivio: ") + what);
        if (!vis.equals(d.visibilita)) Store.log(c, "DOCUMENTI", ("TUTTI".equals(vis) ? "Reso visibile ai professionisti: " : "Reso visibile solo all'assistito: ") + what);
        if (pref != null) d.preferito = pref;
        if (arch != null) d.archiviato = arch;
        d.visibilita = vis;
        ok(r, null);
    }

    // ---- celiac ----
    static Citizen celiac(Req r) {
        Citizen c = r.authFor(r.q("codiceFiscale"));
        if (!c.celiaco) throw new Fail(404, "E404", "Per l'assistito non risulta un'esenzione per celiachia");
        return c;
    }

    static Map<String, Object> celiac(Citizen c) {
        YearMonth now = YearMonth.now();
        double spent = c.purchases.stream().filter(p -> !p.cancelled && YearMonth.from(p.at).equals(now)).mapToDouble(p -> p.amount).sum();
        return m("creditoDisponibile", c.monthlyCredit, "creditoDisponibileMeseCorrente", round(c.monthlyCredit - spent), "codice", c.celiacCode);
    }
}

// Stands in for the data behind the app's servers: the CUP catalogue (aziende, strutture, prestazioni, medici,
// calendars), the citizens of the health record (FSE) with their consents, documents, prescriptions, celiac
// credit and notifications, and the reservations made. Seed data is made up; all state lives in memory.
package stubs;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * The static block seeds the catalogue and citizens into static maps. search and group derive free
 * slots, slot keeps their ids stable across searches, and book records a reservation and marks its
 * slot taken so that later searches skip it.
 */
final class Store {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    record Org(String id, String code, String name, List<String> funz) {}
    record Str(String id, String name, Org org) {}
    record Unit(String id, String name, String line, String city, Str str) {}
    record Service(String id, String regime, String mod, String code, String display, String branca,
                   double price, String followUpOf, String warning, List<Unit> units) {}
    record Prac(String id, String given, String family, Unit unit, List<Service> services, boolean online) {
        String text() { return "Dott. " + given + " " + family; }
    }
    record Prescriber(String id, String given, String family, String cf) {}
    record Prescription(String nre, String cf, LocalDate date, String quesito, String priority, Prescriber by, List<Service> items) {}

    static final class Slot {
        String id; Unit unit; Prac prac; LocalDateTime start; List<Service> services;
        String owner() { return prac != null ? prac.id() : unit.id(); }
    }

    static final class Reservation {
        int n; String cf, code, richiesta, aziendale, channel, regime, mod, email, phone, incasso, statoIncasso = "N";
        Slot slot; double price; List<String> nres = new ArrayList<>();
    }

    static final class Doc {
        long id; String origine = "SOLE", objectType = "referto", tipo, tipoDescr, categoria, documentId;
        String data, scadenza, emittente, emittenteCod = "", struttura, medico, note = "", quesito, label = "Nuovo", labelTipo = "success";
        String visibilita = "TUTTI", statoRicetta = "", prescrittoreCognome, prescrittoreNome;
        boolean visibilitaModificabile = true, preferito, archiviato, dema;
        List<String> prestazioni = new ArrayList<>();
        List<Map<String, Object>> farmaci = new ArrayList<>(), prenotazioni = new ArrayList<>();
        byte[] bytes; String filename, contentType = "application/pdf";
    }

    static final class Notif {
        String code, descr, channel; boolean selected, editable;
        Notif(String code, String descr, String channel, boolean selected, boolean editable) {
            this.code = code; this.descr = descr; this.channel = channel; this.selected = selected; this.editable = editable;
        }
    }

    static final class Purchase {
        LocalDateTime at; double amount; String shop; boolean cancelled;
        Purchase(LocalDateTime at, double amount, String shop, boolean cancelled) { this.at = at; this.amount = amount; this.shop = shop; this.cancelled = cancelled; }
    }

    static final class Citizen {
        String cf, nome, cognome, sesso, nascita, comune, prov, codCatasto, codIstat, email, cell, ausl, indirizzo, cap;
        boolean registered, missing, celiaco, alimentazione, consegna, consultazione, storico;
        String consDate = "", visibilita = "", tutore, fascia = "NE", fasciaDescr = "Non esente per reddito";
        Prescriber medico; String tipoMedico = "MMG";
        List<String> tutelati = new ArrayList<>();
        List<Map<String, Object>> esenzioni = new ArrayList<>(), ops = new ArrayList<>();
        List<Notif> notifs = new ArrayList<>();
        List<Doc> docs = new ArrayList<>();
        double monthlyCredit; String celiacCode; List<Purchase> purchases = new ArrayList<>();
        String fullName() { return nome + " " + cognome; }
    }

    // ---- state ----
    static final Map<String, Org> orgs = new LinkedHashMap<>();
    static final Map<String, Str> strs = new LinkedHashMap<>();
    static final Map<String, Unit> units = new LinkedHashMap<>();
    static final Map<String, Service> services = new LinkedHashMap<>();
    static final Map<String, Prac> pracs = new LinkedHashMap<>();
    static final Map<String, Prescriber> prescribers = new LinkedHashMap<>();
    static final List<Prescription> prescriptions = new ArrayList<>();
    static final Map<String, Citizen> citizens = new LinkedHashMap<>();
    static final Map<String, String[]> loginUids = new HashMap<>();   // uid -> {cf, expiry yyyyMMddHHmmss}
    static final Map<String, String> tokens = new HashMap<>();        // X-Auth token -> logged cf
    static final Map<String, Slot> slots = new HashMap<>();           // offered slots by Encounter id
    static final Map<String, String> slotIds = new HashMap<>();
    static final Set<String> taken = new HashSet<>();                 // owner|start of booked slots
    static final List<Reservation> reservations = new ArrayList<>();
    static final List<String> detections = new ArrayList<>();        // monitoraggio uploads, as received
    static final Random random = new Random();
    static long nextDocId = 1000;
    static int nextReservation = 1;
    static final Map<String, String> AUSL = Map.of("080101", "AUSL di Piacenza", "080102", "AUSL di Parma",
            "080103", "AUSL di Reggio Emilia", "080104", "AUSL di Modena", "080105", "AUSL di Bologna",
            "080106", "AUSL di Imola", "080109", "AUSL di Ferrara", "080114", "AUSL della Romagna");

    static boolean blank(String s) { return s == null || s.isBlank(); }

    static String newId(int len) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    static void log(Citizen c, String tipo, String azione) {
        // Ops are kept newest first, so the next id is the head's id plus one. In the seed,
        // Mario's three bookings log ids 1 to 3 and his access entry gets 4.
        int id = c.ops.isEmpty() ? 1 : (int) c.ops.get(0).get("id") + 1;
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("id", id); op.put("data", LocalDateTime.now().format(TS)); op.put("tipo", tipo); op.put("azione", azione);
        c.ops.add(0, op);
    }

    /** Logged CF of a token may act for itself and for its tutelati. */
    static boolean allowed(String loggedCf, String cf) {
        Citizen me = citizens.get(loggedCf);
        // Compares case-insensitively; a logged CF with no citizen record can still act for
        // itself.
        return loggedCf.equalsIgnoreCase(cf) || (me != null && me.tutelati.stream().anyMatch(t -> t.equalsIgnoreCase(cf)));
    }

    static Citizen citizen(String cf) { return cf == null ? null : citizens.get(cf.toUpperCase(Locale.ROOT)); }

    static List<Prescription> openPrescriptions(String cf) {
        Set<String> used = new HashSet<>();
        for (Reservation r : reservations) used.addAll(r.nres);
        // A prescription stays open while no reservation, of any citizen, lists its NRE.
        return prescriptions.stream().filter(p -> p.cf().equalsIgnoreCase(cf) && !used.contains(p.nre())).toList();
    }

    /**
     * Prefers the service matching both code and regime; otherwise gives the first with that code
     * in insertion order, or null. For example, 89.7A.3 with regime 02 gives bas-0011, and with 05
     * gives bas-0001.
     */
    static Service service(String code, String regime) {
        Service any = null;
        for (Service s : services.values()) {
            if (!s.code().equals(code)) continue;
            if (s.regime().equals(regime)) return s;
            if (any == null) any = s;
        }
        return any;
    }

    static Reservation reservation(String code) {
        for (Reservation r : reservations) if (r.code.equals(code) || r.aziendale.equals(code)) return r;
        return null;
    }

    // ---- calendar ----
    /** Free slots: per unit (or practitioner) the wanted services it offers, at most 2 a day and 4 a group. */
    static List<Slot> search(List<Service> wanted, String orgCode, String strName, Prac prac, LocalDate from) {
        // The earliest day is tomorrow; a from date can only push it later.
        LocalDate first = LocalDate.now().plusDays(1);
        if (from != null && from.isAfter(first)) first = from;
        List<Slot> out = new ArrayList<>();
        if (prac != null) {
            group(prac.unit(), prac, wanted.stream().filter(prac.services()::contains).toList(), first, out);
        } else {
            for (Unit u : units.values()) {
                if (!blank(orgCode) && !u.str().org().code().equals(orgCode)) continue;
                if (!blank(strName) && !u.str().name().equalsIgnoreCase(strName) && !u.str().id().equals(strName)) continue;
                group(u, null, wanted.stream().filter(s -> s.units().contains(u)).toList(), first, out);
            }
        }
        // Slots sort by start, then by unit id, and only the first 24 are returned.
        out.sort(Comparator.comparing((Slot s) -> s.start).thenComparing(s -> s.unit.id()));
        return out.size() > 24 ? out.subList(0, 24) : out;
    }

    private static void group(Unit u, Prac p, List<Service> svc, LocalDate from, List<Slot> out) {
        if (svc.isEmpty()) return;
        int found = 0;
        // Scans weekdays within 60 days of from and stops at 4 slots per unit. Each day tries
        // 08:00 to 12:30 in 30-minute steps (10 times) but keeps at most 2.
        for (LocalDate d = from; found < 4 && d.isBefore(from.plusDays(60)); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            int today = 0;
            for (LocalTime t = LocalTime.of(8, 0); today < 2 && found < 4 && t.isBefore(LocalTime.of(13, 0)); t = t.plusMinutes(30)) {
                Slot s = slot(u, p, d.atTime(t), svc);
                // Times whose hash of owner, day and time is a multiple of 3 drop out, so every
                // search shows the same gaps; an owner and start already booked drops out too.
                if (Math.floorMod((s.owner() + d + t).hashCode(), 3) == 0 || taken.contains(s.owner() + "|" + s.start)) continue;
                out.add(s); found++; today++;
            }
        }
    }

    static Slot slot(Unit u, Prac p, LocalDateTime at, List<Service> svc) {
        StringBuilder key = new StringBuilder(u.id() + "|" + (p == null ? "" : p.id()) + "|" + at);
        svc.forEach(s -> key.append('|').append(s.id()));
        // The same unit, practitioner, time and service ids always map to the same slt- id,
        // numbered in first-seen order. slots keeps one Slot per id, so an id from a search still
        // names that slot at booking.
        String id = slotIds.computeIfAbsent(key.toString(), k -> String.format("slt-%06d", slotIds.size() + 1));
        return slots.computeIfAbsent(id, k -> {
            Slot s = new Slot(); s.id = k; s.unit = u; s.prac = p; s.start = at; s.services = List.copyOf(svc); return s;
        });
    }

    static Reservation book(Citizen c, Slot s, String channel, String regime, String mod, List<String> nres, String email, String phone) {
        Reservation r = new Reservation();
        // Codes come from the running number: n=1 at a unit of org 080105 gives 080105.CUP.000001,
        // RP00000001 and 40000001, and if the reservation has a price it also gets INC700000001.
        r.n = nextReservation++;
        r.cf = c.cf; r.slot = s; r.channel = channel; r.regime = regime; r.mod = mod; r.nres.addAll(nres);
        r.code = s.unit.str().org().code() + ".CUP." + String.format("%06d", r.n);
        r.richiesta = String.format("RP%08d", r.n);
        r.aziendale = String.format("%08d", 40000000 + r.n);
        // A blank email or phone falls back to the citizen's own.
        r.email = blank(email) ? c.email : email; r.phone = blank(phone) ? c.cell : phone;
        r.price = s.services.stream().mapToDouble(Service::price).sum();
        r.incasso = r.price > 0 ? String.format("INC%09d", 700000000 + r.n) : null;
        // Once this owner and start is marked, group skips that time for the unit or practitioner,
        // whatever services are searched.
        taken.add(s.owner() + "|" + s.start);
        reservations.add(r);
        log(c, "PRENOTAZIONI", "Prenotazione " + r.code + ": " + names(s) + " il " + s.start.format(HUMAN));
        return r;
    }

    static String names(Slot s) { return String.join(", ", s.services.stream().map(Service::display).toList()); }

    // ---- seed ----
    static {
        Org bo = org("org-0001", "080105", "AUSL di Bologna", "12");
        Org aou = org("org-0002", "080908", "IRCCS Azienda Ospedaliero-Universitaria di Bologna", "8", "11");
        Org mo = org("org-0003", "080104", "AUSL di Modena");
        Str maggiore = str("str-0001", "Ospedale Maggiore", bo), navile = str("str-0002", "Poliambulatorio Navile", bo);
        Str orsola = str("str-0003", "Policlinico di Sant'Orsola", aou), baggiovara = str("str-0004", "Ospedale Civile di Baggiovara", mo);
        Unit cardioBo = unit("uni-0001", "Ambulatorio di Cardiologia", "Largo Nigrisoli 2", "Bologna", maggiore);
        Unit prelievi = unit("uni-0002", "Punto prelievi", "Largo Nigrisoli 2", "Bologna", maggiore);
        Unit sport = unit("uni-0003", "Ambulatorio di Medicina dello Sport", "Via Gorki 10", "Bologna", navile);
        Unit vaccBo = unit("uni-0004", "Centro vaccinale", "Via Gorki 10", "Bologna", navile);
        Unit lp = unit("uni-0005", "Ambulatori di libera professione", "Via Massarenti 9", "Bologna", orsola);
        Unit oculi = unit("uni-0006", "Ambulatorio di Oculistica", "Via Massarenti 9", "Bologna", orsola);
        Unit cardioMo = unit("uni-0007", "Ambulatorio di Cardiologia", "Via Giardini 1355", "Modena", baggiovara);
        Unit vaccMo = unit("uni-0008", "Centro vaccinale", "Via Giardini 1355", "Modena", baggiovara);
        Service visCardio = svc("bas-0001", "01", "1", "89.7A.3", "VISITA CARDIOLOGICA", "002", 23.0, null, null, cardioBo, cardioMo);
        Service ecg = svc("bas-0002", "01", "1", "89.52", "ELETTROCARDIOGRAMMA", "002", 11.6, null, null, cardioBo, cardioMo);
        Service visOcul = svc("bas-0003", "01", "1", "95.02", "VISITA OCULISTICA", "034", 23.0, null, null, oculi);
        Service emocromo = svc("bas-0004", "01", "1", "90.62.2", "EMOCROMO", "011", 4.1, null, "Presentarsi a digiuno dalla sera precedente.", prelievi);
        Service glucosio = svc("bas-0005", "01", "1", "90.27.1", "GLUCOSIO", "011", 1.15, null, "Presentarsi a digiuno dalla sera precedente.", prelievi);
        svc("bas-0006", "01", "5", "91.49.2", "PRELIEVO DI SANGUE VENOSO", "011", 0, null, "Presentarsi a digiuno dalla sera precedente.", prelievi);
        svc("bas-0007", "01", "11", "89.7B.8", "VISITA MEDICO SPORTIVA AGONISTICA", "052", 0, null, null, sport);
        svc("bas-0008", "01", "11", "89.37.1", "SPIROMETRIA SEMPLICE (ESAME AGGIUNTIVO MEDICINA SPORTIVA)", "052", 0, "89.7B.8", null, sport);
        svc("bas-0009", "03", "2", "99.55.C", "VACCINAZIONE ANTI COVID-19", "099", 0, null, null, vaccBo, vaccMo);
        Service flu = svc("bas-0010", "03", "2", "99.52", "VACCINAZIONE ANTINFLUENZALE", "099", 0, null, null, vaccBo, vaccMo);
        Service lpCardio = svc("bas-0011", "02", "2", "89.7A.3", "VISITA CARDIOLOGICA (LIBERA PROFESSIONE)", "002", 120.0, null, null, lp);
        Service lpEco = svc("bas-0012", "02", "2", "88.74.1", "ECOGRAFIA DELL'ADDOME SUPERIORE (LIBERA PROFESSIONE)", "069", 90.0, null, null, lp);
        Service lpDerma = svc("bas-0013", "02", "2", "89.7A.7", "VISITA DERMATOLOGICA (LIBERA PROFESSIONE)", "052", 100.0, null, null, lp);
        pracs.put("prc-0001", new Prac("prc-0001", "Marco", "Bianchini", lp, List.of(lpCardio, lpEco), true));
        Prac derma = new Prac("prc-0002", "Giulia", "Ferraresi", lp, List.of(lpDerma), true);
        pracs.put("prc-0002", derma);
        pracs.put("prc-0003", new Prac("prc-0003", "Luca", "Romagnoli", lp, List.of(lpCardio), false));
        Prescriber conti = new Prescriber("prc-0101", "Paolo", "Conti", "CNTPLA60A01A944B");
        Prescriber ricci = new Prescriber("prc-0102", "Anna", "Ricci", "RCCNNA70A41A944C");
        prescribers.put(conti.id(), conti); prescribers.put(ricci.id(), ricci);

        Citizen mario = citizen("RSSMRA80C15A944A", "MARIO", "ROSSI", "M", "1980-03-15", "BOLOGNA", "BO", "A944", "037006",
                "mario.rossi@example.it", "3331234567", "080105", "Via dell'Indipendenza 12", "40121", conti);
        Citizen sofia = citizen("RSSSFO15H60A944Q", "SOFIA", "ROSSI", "F", "2015-06-20", "BOLOGNA", "BO", "A944", "037006",
                "mario.rossi@example.it", "3331234567", "080105", "Via dell'Indipendenza 12", "40121", ricci);
        sofia.tipoMedico = "PLS"; sofia.tutore = mario.cf; mario.tutelati.add(sofia.cf);
        Citizen giulia = citizen("BNCGLI92E48F257T", "GIULIA", "BIANCHI", "F", "1992-05-08", "MODENA", "MO", "F257", "036023",
                "giulia.bianchi@example.it", "3479876543", "080104", "Viale Storchi 5", "41121", null);
        Citizen luca = citizen("VRDLCU75T10A944M", "LUCA", "VERDI", "M", "1975-12-10", "BOLOGNA", "BO", "A944", "037006",
                "luca.verdi@example.it", "3201112233", "080105", "Via Saragozza 40", "40123", conti);
        Citizen marco = citizen("VRDMRC12D05A944I", "MARCO", "VERDI", "M", "2012-04-05", "BOLOGNA", "BO", "A944", "037006",
                "luca.verdi@example.it", "3201112233", "080105", "Via Saragozza 40", "40123", ricci);
        marco.tipoMedico = "PLS"; marco.tutore = luca.cf; luca.tutelati.add(marco.cf);
        Citizen fra = citizen("SPSFNC88A41F839Q", "FRANCESCA", "ESPOSITO", "F", "1988-01-01", "NAPOLI", "NA", "F839", "063049",
                "francesca.esposito@example.it", "3395556677", "080105", "Via Mazzini 88", "40137", ricci);
        Citizen anna = citizen("SPSNNA14B45A944Z", "ANNA", "ESPOSITO", "F", "2014-02-05", "BOLOGNA", "BO", "A944", "037006",
                "francesca.esposito@example.it", "3395556677", "080105", "Via Mazzini 88", "40137", ricci);
        anna.tipoMedico = "PLS"; anna.tutore = fra.cf; fra.tutelati.add(anna.cf);
        for (Citizen c : List.of(mario, sofia, fra)) consent(c, true);
        luca.registered = true; luca.missing = true; marco.registered = true; marco.missing = true; anna.registered = true; anna.missing = true;
        giulia.registered = false; giulia.missing = true;
        mario.esenzioni.add(esenzione("031", "Ipertensione arteriosa", "2020-01-01", "2030-12-31"));
        fra.esenzioni.add(esenzione("059", "Malattia celiaca", "2015-04-01", "2035-03-31"));
        fra.celiaco = true; fra.monthlyCredit = 90.0; fra.celiacCode = newId(8);
        LocalDateTime now = LocalDateTime.now();
        fra.purchases.add(new Purchase(now.minusMonths(1).withDayOfMonth(9).withHour(10).withMinute(15).withSecond(0).withNano(0), 31.40, "Farmacia Comunale San Donato", false));
        fra.purchases.add(new Purchase(now.minusMonths(1).withDayOfMonth(21).withHour(17).withMinute(40).withSecond(0).withNano(0), 18.90, "Supermercato Bio Navile", false));
        fra.purchases.add(new Purchase(now.withDayOfMonth(1).withHour(9).withMinute(5).withSecond(0).withNano(0), 12.50, "Farmacia Centrale", true));
        fra.purchases.add(new Purchase(now.withDayOfMonth(1).withHour(9).withMinute(20).withSecond(0).withNano(0), 22.75, "Farmacia Centrale", false));

        prescriptions.add(new Prescription("080A00000100001", mario.cf, LocalDate.now().minusDays(12), "Dolore toracico atipico", "P", conti, List.of(visCardio, ecg)));
        prescriptions.add(new Prescription("080A00000100002", mario.cf, LocalDate.now().minusDays(5), "Controllo periodico", "P", conti, List.of(emocromo, glucosio)));
        prescriptions.add(new Prescription("080A00000100003", mario.cf, LocalDate.now().minusDays(2), "Calo del visus", "D", conti, List.of(visOcul)));
        prescriptions.add(new Prescription("080A00000100004", sofia.cf, LocalDate.now().minusDays(8), "Controllo della vista", "P", ricci, List.of(visOcul)));
        prescriptions.add(new Prescription("080A00000100005", luca.cf, LocalDate.now().minusDays(20), "Palpitazioni", "B", conti, List.of(visCardio)));

        LocalDate d = LocalDate.now();
        // r1 carries NRE 080A00000099001, which matches none of the seeded prescriptions, so all
        // of them stay open; docs reuses that NRE as the PDEMS document id.
        Reservation r1 = book(mario, search(List.of(visCardio), null, null, null, d.plusDays(7)).get(0), "ONLINE", "01", "1", List.of("080A00000099001"), null, null);
        book(mario, search(List.of(lpDerma), null, null, derma, d.plusDays(12)).get(0), "ONLINE", "02", "2", List.of(), null, null).statoIncasso = "R";   // already paid
        book(mario, search(List.of(services.get("bas-0006")), null, null, null, d.plusDays(3)).get(0), "ALTRO", "01", "5", List.of(), null, null);
        book(sofia, search(List.of(flu), "080105", null, null, d.plusDays(9)).get(0), "ONLINE", "03", "2", List.of(), null, null);

        docs(mario, r1);
        doc(sofia, "VA", "Certificato vaccinale", "VACCINAZIONE", 400, "Centro vaccinale Navile", "Dott.ssa Anna Ricci", List.of("VACCINAZIONE ESAVALENTE"));
        doc(luca, "LAB", "Referto di laboratorio", "REFERTO", 40, "Ospedale Maggiore", "Dott.ssa Elena Galli", List.of("COLESTEROLO TOTALE", "TRIGLICERIDI"));
        doc(fra, "LAB", "Referto di laboratorio", "REFERTO", 15, "Ospedale Maggiore", "Dott.ssa Elena Galli", List.of("ANTICORPI ANTI TRANSGLUTAMINASI IgA"));
        doc(fra, "SPS", "Referto specialistico", "REFERTO", 90, "Ospedale Maggiore", "Dott. Carlo Neri", List.of("VISITA GASTROENTEROLOGICA"));
        for (Citizen c : citizens.values()) log(c, "ACCESSO", "Attivazione del Fascicolo Sanitario Elettronico");
    }

    private static Org org(String id, String code, String name, String... funz) {
        Org o = new Org(id, code, name, List.of(funz)); orgs.put(id, o); return o;
    }
    private static Str str(String id, String name, Org o) { Str s = new Str(id, name, o); strs.put(id, s); return s; }
    private static Unit unit(String id, String name, String line, String city, Str s) {
        Unit u = new Unit(id, name, line, city, s); units.put(id, u); return u;
    }
    private static Service svc(String id, String regime, String mod, String code, String display, String branca, double price,
                               String followUpOf, String warning, Unit... at) {
        Service s = new Service(id, regime, mod, code, display, branca, price, followUpOf, warning, List.of(at));
        services.put(id, s); return s;
    }

    static final Map<String, String> BRANCHE = Map.of("002", "Cardiologia", "011", "Laboratorio analisi", "034", "Oculistica",
            "052", "Medicina dello sport e dermatologia", "069", "Radiologia diagnostica", "099", "Vaccinazioni");

    private static Citizen citizen(String cf, String nome, String cognome, String sesso, String nascita, String comune, String prov,
                                   String codCatasto, String codIstat, String email, String cell, String ausl, String indirizzo,
                                   String cap, Prescriber medico) {
        Citizen c = new Citizen();
        c.cf = cf; c.nome = nome; c.cognome = cognome; c.sesso = sesso; c.nascita = nascita; c.comune = comune; c.prov = prov;
        c.codCatasto = codCatasto; c.codIstat = codIstat; c.email = email; c.cell = cell; c.ausl = ausl; c.indirizzo = indirizzo;
        c.cap = cap; c.medico = medico;
        c.notifs.add(new Notif("NUOVO_DOCUMENTO", "Nuovo documento disponibile nel Fascicolo", "EMAIL", true, true));
        c.notifs.add(new Notif("PROMEMORIA_PRENOTAZIONE", "Promemoria degli appuntamenti prenotati", "SMS", true, true));
        c.notifs.add(new Notif("SCADENZA_ESENZIONE", "Scadenza di un'esenzione", "EMAIL", false, true));
        c.notifs.add(new Notif("ACCESSO_OPERATORE", "Consultazione del Fascicolo da parte di un operatore", "EMAIL", true, false));
        citizens.put(cf, c);
        return c;
    }

    private static void consent(Citizen c, boolean all) {
        c.registered = true; c.missing = false;
        c.alimentazione = c.consegna = c.consultazione = c.storico = all;
        c.consDate = LocalDate.now().minusYears(1).toString(); c.visibilita = "TUTTI";
    }

    private static Map<String, Object> esenzione(String codice, String descr, String dal, String al) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("codice", codice); m.put("descrizione", descr); m.put("inizioValidita", dal); m.put("fineValidita", al); m.put("ausl", "080105");
        return m;
    }

    static Doc doc(Citizen c, String tipo, String descr, String categoria, int daysAgo, String struttura, String medico, List<String> prestazioni) {
        Doc d = new Doc();
        // Ids count up from 1000, so the first doc gets documentId 080A10000001000 and file
        // lab_1000.pdf.
        d.id = nextDocId++; d.tipo = tipo; d.tipoDescr = descr; d.categoria = categoria; d.documentId = String.format("080A1%010d", d.id);
        d.data = LocalDateTime.now().minusDays(daysAgo).withHour(10).withMinute(15).withSecond(0).withNano(0).format(TS);
        // An AUSL code missing from the map gives AUSL di Bologna as issuer.
        d.emittente = AUSL.getOrDefault(c.ausl, "AUSL di Bologna"); d.emittenteCod = c.ausl;
        d.struttura = struttura; d.medico = medico; d.prestazioni.addAll(prestazioni);
        d.filename = tipo.toLowerCase(Locale.ROOT) + "_" + d.id + ".pdf";
        List<String> lines = new ArrayList<>(List.of("Assistito: " + c.fullName() + " (" + c.cf + ")", "Data: " + d.data.replace('T', ' '),
                "Struttura: " + struttura, "Medico: " + medico, ""));
        lines.addAll(prestazioni);
        d.bytes = Pdf.make(descr, lines);
        c.docs.add(d);
        return d;
    }

    private static void docs(Citizen mario, Reservation booked) {
        doc(mario, "LAB", "Referto di laboratorio", "REFERTO", 20, "Ospedale Maggiore", "Dott.ssa Elena Galli", List.of("EMOCROMO", "GLUCOSIO")).preferito = true;
        doc(mario, "RAD", "Referto di radiologia", "REFERTO", 75, "Ospedale Maggiore", "Dott. Stefano Marchi", List.of("RX DEL TORACE")).archiviato = true;
        doc(mario, "SPS", "Referto specialistico", "REFERTO", 130, "Policlinico di Sant'Orsola", "Dott. Marco Bianchini", List.of("VISITA CARDIOLOGICA"));
        Doc led = doc(mario, "LED", "Lettera di dimissione", "RICOVERO", 300, "Ospedale Maggiore - Chirurgia generale", "Dott.ssa Laura Fabbri", List.of());
        led.note = "Intervento di appendicectomia";
        doc(mario, "VA", "Certificato vaccinale", "VACCINAZIONE", 200, "Centro vaccinale Navile", "Dott.ssa Anna Ricci", List.of("VACCINAZIONE ANTINFLUENZALE"));
        Doc pdems = doc(mario, "PDEMS", "Prescrizione specialistica dematerializzata", "PRESCRIZIONE", 30, "", "Dott. Paolo Conti", List.of("VISITA CARDIOLOGICA"));
        pdems.objectType = "prescrizioneSpecialistica"; pdems.documentId = booked.nres.get(0); pdems.dema = true; pdems.quesito = "Controllo pressorio";
        pdems.prescrittoreCognome = "CONTI"; pdems.prescrittoreNome = "PAOLO"; pdems.label = "Prenotata"; pdems.labelTipo = "warning";
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("codice", booked.code); p.put("codiceAziendaErogante", "080105"); p.put("codiceStrutturaErogante", booked.slot.unit.str().id());
        p.put("dataAppuntamento", booked.slot.start.format(TS)); p.put("descrizioneStrutturaErogante", booked.slot.unit.str().name());
        p.put("id", booked.richiesta); p.put("sistemaPrenotazione", "CUP");
        pdems.prenotazioni.add(p);
        Doc pdemf = doc(mario, "PDEMF", "Prescrizione farmaceutica dematerializzata", "PRESCRIZIONE", 3, "", "Dott. Paolo Conti", List.of());
        pdemf.documentId = "080A00000200001"; pdemf.dema = true; pdemf.statoRicetta = "EROGABILE"; pdemf.label = "Da ritirare"; pdemf.labelTipo = "warning";
        pdemf.scadenza = LocalDate.now().plusDays(27).atStartOfDay().format(TS); pdemf.prescrittoreCognome = "CONTI"; pdemf.prescrittoreNome = "PAOLO";
        pdemf.farmaci.add(farmaco("012345678", "RAMIPRIL 5MG 28 CPR", "5 mg", 2));
        pdemf.farmaci.add(farmaco("023456789", "AMLODIPINA 10MG 28 CPR", "10 mg", 1));
        Doc pdemb = doc(mario, "PDEMB", "Promemoria ricetta elettronica", "PRESCRIZIONE", 1, "", "Dott. Paolo Conti", List.of());
        pdemb.documentId = "080A00000200002"; pdemb.dema = true; pdemb.statoRicetta = "EROGABILE"; pdemb.label = "Da ritirare"; pdemb.labelTipo = "warning";
        pdemb.scadenza = LocalDate.now().plusDays(29).atStartOfDay().format(TS); pdemb.prescrittoreCognome = "CONTI"; pdemb.prescrittoreNome = "PAOLO";
        pdemb.farmaci.add(farmaco("034567890", "OMEPRAZOLO 20MG 14 CPS", "20 mg", 1));
        Doc lib = doc(mario, "02", "Libretto sanitario", "ALTRO", 365, "", "Dott. Paolo Conti", List.of());
        lib.objectType = "librettoSanitario"; lib.visibilitaModificabile = false;
        Doc mine = doc(mario, "A0", "Documento generico", "ALTRO", 50, "", "", List.of());
        mine.origine = "USER"; mine.visibilita = "NULL"; mine.note = "Certificato per l'attivita' sportiva";
        mine.filename = "certificato_palestra.pdf";
    }

    private static Map<String, Object> farmaco(String aic, String descr, String dose, int qty) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("aic", aic); f.put("descrizione", descr); f.put("dosaggio", dose); f.put("gruppoEquivalenza", "");
        f.put("progressivo", "1"); f.put("quantita", qty);
        return f;
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}

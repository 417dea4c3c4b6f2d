// Stands in for the CUP reservations FHIR API (R.string.base_url): patients and their tutelati, prescriptions
// (impegnative), aziende, medici, prestazioni, free slots (disponibilita), reservations (book, list, move, cancel)
// and their PDF reminders. FHIR DSTU2 resources are written and read with HAPI FHIR 2.5 (DSTU2_HL7ORG), wrapped in
// the app's own FHIRBundle JSON shape ({"resourceType":"Bundle","entry":[{"resource":..,"link":[..]}]}).
package stubs;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.hl7.fhir.instance.model.*;
import stubs.Store.Citizen;
import stubs.Store.Prac;
import stubs.Store.Prescription;
import stubs.Store.Reservation;
import stubs.Store.Service;
import stubs.Store.Slot;
import stubs.StubServer.Fail;
import stubs.StubServer.Req;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;

/**
 * Serves a fake CUP booking backend from in-memory Store data: handle picks a handler from the
 * HTTP method, the path length and fixed path segments, and throws Fail (404) when none matches.
 * Handlers read the posted Bundle through entries, pick resources by class with all and named
 * Parameters values with params, and check the caller through Req.authFor where they need a login.
 * They then read or change shared Store state (reservations, the taken set keyed "owner|start",
 * and the activity log), so booking, moving and cancelling all keep that set in step with the
 * reservations. Replies are built as FHIR resources and collected in an Out, which drops a second
 * resource with the same type and id and sends the entries as a bundle JSON object. A PDF reminder
 * is produced by pdf, and error turns a Fail into an OperationOutcome JSON string.
 */
final class Cup {
    static final FhirContext FHIR = new FhirContext(FhirVersionEnum.DSTU2_HL7ORG);
    static final String SYS_CF = "http://mef.gov.it/cf", SYS_RICETTA = "http://mef.gov.it/ricetta",
            SYS_AZIENDA = "http://salute.regione.emilia-romagna.it/codice_azienda",
            SYS_APPUNTAMENTO = "http://sanita.regione.emilia-romagna.it/codice_appuntamento",
            SYS_APPUNTAMENTO_AZ = "http://sanita.regione.emilia-romagna.it/codice_appuntamento_aziendale",
            SYS_RICHIESTA = "http://sanita.regione.emilia-romagna.it/codice_richiesta_prenotazione",
            SYS_CANALE = "http://sanita.regione.emilia-romagna.it/canale_prenotazione",
            SYS_PRIMARIA = "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione",
            SYS_BRANCA = "http://salute.regione.emilia-romagna.it/branca_prestazione",
            SYS_FUNZ_AZIENDA = "http://progetto-sole.it/fhir/funzionalita_azienda",
            SYS_FLAG_FUNZ = "http://salute.regione.emilia-romagna.it/cup_app/flag_funzionalita",
            URL_REGIME = "http://progetto-sole.it/fhir/regime_erogazione",
            URL_MODULISTICA = "http://progetto-sole.it/fhir/modulistica_prescrittiva",
            URL_COD_RICETTA = "http://progetto-sole.it/fhir/mef_ricetta_prestazione",
            URL_ESENZIONE = "http://progetto-sole.it/fhir/assistito/esenzione",
            URL_FASCIA = "http://progetto-sole.it/fhir/assistito/fascia_reddito",
            URL_IMPORTO = "http://progetto-sole.it/fhir/prenotazione/importo_totale",
            URL_INCASSO = "http://progetto-sole.it/fhir/codice_incasso",
            URL_STATO_INCASSO = "http://progetto-sole.it/fhir/stato_incasso",
            URL_AVVERTENZA = "http://progetto-sole.it/fhir/avvertenza_cup_assistito",
            URL_EROGABILITA = "http://progetto-sole.it/fhir/prestazione/erogabilita",
            URL_TARIFFA = "http://progetto-sole.it/fhir/prestazione/tariffa",
            REL_ALL_DOC = "http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app";

    // ---- JSON in and out ----
    /** A resource as JSON, its contained resources written one by one (HAPI drops contained ones nothing references). */
    static JsonObject enc(Resource r) {
        JsonObject o = JsonParser.parseString(FHIR.newJsonParser().encodeResourceToString(r)).getAsJsonObject();
        if (r instanceof DomainResource d && !d.getContained().isEmpty()) {
            JsonArray contained = new JsonArray();
            for (Resource c : d.getContained()) contained.add(enc(c));
            o.add("contained", contained);
        }
        return o;
    }

    /** The app's FHIRBundle shape: no id/meta at top level, entries with optional links. */
    static final class Out {
        final JsonArray entries = new JsonArray();
        final Set<String> seen = new HashSet<>();
        Out add(Resource r) { return add(r, null); }
        Out add(Resource r, String pdf) {
            if (r.hasId() && !seen.add(r.getResourceType() + "/" + r.getIdElement().getIdPart())) return this;
            JsonObject e = new JsonObject();
            e.add("resource", enc(r));
            if (pdf != null) {
                JsonObject link = new JsonObject();
                link.addProperty("relation", REL_ALL_DOC); link.addProperty("url", pdf);
                JsonArray links = new JsonArray(); links.add(link);
                e.add("link", links);
            }
            entries.add(e);
            return this;
        }
        void send(Req r) throws IOException {
            JsonObject b = new JsonObject();
            b.addProperty("resourceType", "Bundle");
            b.add("entry", entries);
            StubServer.json(r.x, 200, b.toString());
        }
    }

    static OperationOutcome outcome(OperationOutcome.IssueSeverity severity, String code, String message) {
        OperationOutcome oo = new OperationOutcome();
        oo.addIssue().setSeverity(severity).setCode(OperationOutcome.IssueType.PROCESSING)
                .setDetails(new CodeableConcept().addCoding(new Coding().setCode(code).setDisplay(message)));
        return oo;
    }

    static String error(Fail f) {
        return enc(outcome(OperationOutcome.IssueSeverity.ERROR, f.code, f.getMessage())).toString();
    }

    static List<Resource> entries(Req r) {
        List<Resource> out = new ArrayList<>();
        try {
            JsonElement entry = JsonParser.parseString(r.body).getAsJsonObject().get("entry");
            if (entry != null && entry.isJsonArray()) for (JsonElement e : entry.getAsJsonArray()) {
                JsonElement res = e.isJsonObject() ? e.getAsJsonObject().get("resource") : null;
                if (res != null && res.isJsonObject()) out.add((Resource) FHIR.newJsonParser().parseResource(res.toString()));
            }
        } catch (Exception e) {
            throw new Fail(400, "E400", "Richiesta non valida: " + e.getMessage());
        }
        return out;
    }

    static <T> List<T> all(List<Resource> rs, Class<T> type) { return rs.stream().filter(type::isInstance).map(type::cast).toList(); }

    static List<String> params(List<Resource> rs, String name) {
        List<String> out = new ArrayList<>();
        for (Parameters p : all(rs, Parameters.class))
            for (Parameters.ParametersParameterComponent c : p.getParameter()) {
                if (!name.equals(c.getName())) continue;
                Type v = c.getValue();
                if (v instanceof Coding cd) out.add(cd.getCode());
                else if (v instanceof PrimitiveType<?> pt) out.add(pt.getValueAsString());
            }
        return out;
    }

    static String first(List<String> l) { return l.stream().filter(s -> !Store.blank(s)).findFirst().orElse(null); }

    static String extCode(DomainResource r, String url) {
        for (Extension e : r.getExtension()) if (url.equals(e.getUrl()) && e.getValue() instanceof Coding c) return c.getCode();
        return null;
    }

    static String cfOf(Patient p) {
        for (Identifier i : p.getIdentifier()) if (SYS_CF.equals(i.getSystem())) return i.getValue();
        return p.getIdentifier().isEmpty() ? null : p.getIdentifier().get(0).getValue();
    }

    static String orgCode(Organization o) { return o == null || o.getIdentifier().isEmpty() ? null : o.getIdentifier().get(0).getValue(); }

    /** Regime asked for by the orders the app built (extension regime_erogazione), or null. */
    static String regime(List<Order> orders) { return orders.stream().map(o -> extCode(o, URL_REGIME)).filter(Objects::nonNull).findFirst().orElse(null); }

    /** The services listed in the orders' contained DiagnosticOrders (primary coding), in that regime. */
    static List<Service> wanted(List<Order> orders, String regime) {
        LinkedHashSet<Service> out = new LinkedHashSet<>();
        for (Order o : orders) for (Resource c : o.getContained()) if (c instanceof DiagnosticOrder d)
            for (DiagnosticOrder.DiagnosticOrderItemComponent i : d.getItem())
                for (Coding cd : i.getCode().getCoding())
                    if (SYS_PRIMARIA.equals(cd.getSystem())) {
                        Service s = Store.service(cd.getCode(), regime == null ? "01" : regime);
                        if (s != null) out.add(s);
                    }
        return new ArrayList<>(out);
    }

    static Date date(LocalDateTime t) { return Date.from(t.atZone(ZoneId.systemDefault()).toInstant()); }

    static String pdfLink(Reservation res) {
        return "/cup/prenotazioni/" + res.code + "?richiesta=" + res.richiesta + "&codiceFiscale=" + res.cf + "&canale=" + res.channel + "&allegato=0";
    }

    // ---- resources ----
    static Coding coding(String system, String code, String display) { return new Coding().setSystem(system).setCode(code).setDisplay(display); }

    static Organization organization(Store.Org o) {
        Organization r = new Organization();
        r.setId(o.id());
        r.addIdentifier().setSystem(SYS_AZIENDA).setValue(o.code());
        r.setName(o.name()).setActive(true);
        for (String f : o.funz()) {
            Basic b = new Basic();
            b.setId("fun" + f);
            b.setCode(new CodeableConcept().addCoding(coding(SYS_FUNZ_AZIENDA, f, switch (f) {
                case "8" -> "Libera professione con scelta del medico";
                case "11" -> "Libera professione multiprestazione";
                case "12" -> "Centro di medicina dello sport";
                default -> f;
            })));
            r.getContained().add(b);
        }
        return r;
    }

    static Location struttura(Store.Str s) {
        Location l = new Location();
        l.setId(s.id());
        l.setName(s.name()).setStatus(Location.LocationStatus.ACTIVE);
        l.setManagingOrganization(new Reference("Organization/" + s.org().id()));
        return l;
    }

    static Location unit(Store.Unit u) {
        Location l = new Location();
        l.setId(u.id());
        l.setName(u.name()).setStatus(Location.LocationStatus.ACTIVE);
        l.setAddress(new Address().addLine(u.line()).setCity(u.city()));
        l.setPartOf(new Reference("Location/" + u.str().id()));
        return l;
    }

    static Basic basic(Service s, String id, String nre) {
        Basic b = new Basic();
        b.setId(id);
        CodeableConcept code = new CodeableConcept().addCoding(coding(SYS_PRIMARIA, s.code(), s.display()))
                .addCoding(coding(SYS_BRANCA, s.branca(), Store.BRANCHE.get(s.branca())));
        code.setText(s.display());
        if (nre != null) code.addExtension().setUrl(URL_COD_RICETTA).setValue(coding(SYS_RICETTA, nre, null));
        return b.setCode(code);
    }

    static Practitioner practitioner(Prac p) {
        Practitioner r = new Practitioner();
        r.setId(p.id());
        r.setName(new HumanName().setText(p.text()).addFamily(p.family()).addGiven(p.given()).addPrefix("Dott."));
        Location where = new Location();
        where.setId("loc");
        where.setName(p.unit().str().name());
        r.getContained().add(where);
        Practitioner.PractitionerPractitionerRoleComponent role = r.addPractitionerRole();
        role.setManagingOrganization(new Reference("Organization/" + p.unit().str().org().id()));
        role.addLocation(new Reference("#loc"));
        for (Service s : p.services()) {
            CodeableConcept sp = role.addSpecialty().addCoding(coding(SYS_PRIMARIA, s.code(), s.display()));
            sp.addExtension().setUrl(URL_EROGABILITA).setValue(coding(null, p.online() ? "EROGABILE" : "NON_EROGABILE", p.online() ? "Prenotabile online" : "Non prenotabile online"));
            sp.addExtension().setUrl(URL_TARIFFA).setValue(new DecimalType(BigDecimal.valueOf(s.price()).setScale(2)));
        }
        return r;
    }

    static Practitioner prescriber(Store.Prescriber p) {
        Practitioner r = new Practitioner();
        r.setId(p.id());
        r.addIdentifier().setSystem(SYS_CF).setValue(p.cf());
        r.setName(new HumanName().setText("Dott. " + p.given() + " " + p.family()).addFamily(p.family()).addGiven(p.given()));
        return r;
    }

    static Patient patient(Citizen c, boolean contained) {
        Patient p = new Patient();
        p.setId(contained ? "pat" : c.cf);
        p.addIdentifier().setSystem(SYS_CF).setValue(c.cf);
        p.addName().addFamily(c.cognome).addGiven(c.nome).setText(c.fullName());
        if (!Store.blank(c.email)) p.addTelecom().setSystem(ContactPoint.ContactPointSystem.EMAIL).setValue(c.email);
        if (!Store.blank(c.cell)) p.addTelecom().setSystem(ContactPoint.ContactPointSystem.PHONE).setUse(ContactPoint.ContactPointUse.MOBILE).setValue(c.cell);
        p.setGender("M".equals(c.sesso) ? Enumerations.AdministrativeGender.MALE : Enumerations.AdministrativeGender.FEMALE);
        p.setBirthDateElement(new DateType(c.nascita));
        if (contained) return p;
        p.addAddress().addLine(c.indirizzo).setCity(c.comune).setPostalCode(c.cap);
        Organization ausl = new Organization();
        ausl.setId("ausl");
        ausl.addIdentifier().setSystem(SYS_AZIENDA).setValue(c.ausl);
        ausl.setName(Store.AUSL.get(c.ausl));
        p.getContained().add(ausl);
        p.addCareProvider(new Reference("#ausl"));
        return p;
    }

    static Order order(String id, String regime, String mod, String nre, Date when) {
        Order o = new Order();
        o.setId(id);
        if (nre != null) o.addIdentifier().setSystem(SYS_RICETTA).setValue(nre);
        o.setDateElement(new DateTimeType(when, TemporalPrecisionEnum.DAY));
        o.addExtension().setUrl(URL_MODULISTICA).setValue(coding("http://salute.regione.emilia-romagna.it/modulistica_prescrittiva", mod, null));
        o.addExtension().setUrl(URL_REGIME).setValue(coding("http://salute.regione.emilia-romagna.it/regime_erogazione", regime, null));
        return o;
    }

    /** A free slot (res == null) or a reservation, as the app's mapAvailability reads it. */
    static Encounter encounter(Slot s, Reservation res, String channel) {
        Encounter e = new Encounter();
        e.setId(res == null ? s.id : String.format("enc-%06d", res.n));
        e.setStatus(Encounter.EncounterState.PLANNED);
        e.addType().addCoding(coding(SYS_CANALE, channel, "ONLINE".equals(channel) ? "Prenotazione online" : "Prenotazione allo sportello"));
        Appointment a = new Appointment();
        a.setId("app");
        a.setStatus(res == null ? Appointment.AppointmentStatus.PROPOSED : Appointment.AppointmentStatus.BOOKED);
        a.setDescription(Store.names(s));
        a.setStartElement(new InstantType(date(s.start), TemporalPrecisionEnum.SECOND, TimeZone.getDefault()));
        a.setEndElement(new InstantType(date(s.start.plusMinutes(30)), TemporalPrecisionEnum.SECOND, TimeZone.getDefault()));
        a.addParticipant().setActor(new Reference("Location/" + s.unit.id())).setStatus(Appointment.ParticipationStatus.ACCEPTED);
        if (s.prac != null) a.addParticipant().setActor(new Reference("Practitioner/" + s.prac.id())).setStatus(Appointment.ParticipationStatus.ACCEPTED);
        List_ list = new List_();
        list.setId("lst");
        list.setStatus(List_.ListStatus.CURRENT).setMode(List_.ListMode.WORKING).setTitle("Prestazioni");
        for (Service sv : s.services) list.addEntry().setItem(new Reference("Basic/" + basicId(sv, res)));
        e.getContained().add(a);
        e.getContained().add(list);
        e.setAppointment(new Reference("#app"));
        double price = res == null ? s.services.stream().mapToDouble(Service::price).sum() : res.price;
        if (price > 0) e.addExtension().setUrl(URL_IMPORTO).setValue(new DecimalType(BigDecimal.valueOf(price).setScale(2, java.math.RoundingMode.HALF_UP)));
        s.services.stream().map(Service::warning).filter(Objects::nonNull).findFirst()
                .ifPresent(w -> e.addExtension().setUrl(URL_AVVERTENZA).setValue(new StringType(w)));
        if (res == null) return e;
        e.addIdentifier().setSystem(SYS_APPUNTAMENTO).setValue(res.code);
        e.addIdentifier().setSystem(SYS_RICHIESTA).setValue(res.richiesta);
        e.addIdentifier().setSystem(SYS_APPUNTAMENTO_AZ).setValue(res.aziendale);
        if (res.incasso != null) {
            e.addExtension().setUrl(URL_INCASSO).setValue(coding("http://progetto-sole.it/fhir/codice_incasso", res.incasso, null));
            e.addExtension().setUrl(URL_STATO_INCASSO).setValue(coding("http://progetto-sole.it/fhir/stato_incasso", res.statoIncasso, "R".equals(res.statoIncasso) ? "Pagato" : "Da pagare"));
        }
        Citizen c = Store.citizen(res.cf);
        Patient pat = patient(c, true);
        pat.addContact().addTelecom(new ContactPoint().setSystem(ContactPoint.ContactPointSystem.PHONE).setValue(res.phone))
                .addTelecom(new ContactPoint().setSystem(ContactPoint.ContactPointSystem.EMAIL).setValue(res.email));
        e.getContained().add(pat);
        e.setPatient(new Reference("#pat"));
        Date booked = date(s.start);
        if (res.nres.isEmpty()) e.getContained().add(order("ord0", res.regime, res.mod, null, booked));
        for (int i = 0; i < res.nres.size(); i++) {
            Order o = order("ord" + i, res.regime, res.mod, res.nres.get(i), booked);
            String nre = res.nres.get(i);
            Store.prescriptions.stream().filter(p -> p.nre().equals(nre)).findFirst()
                    .ifPresent(p -> o.getWhen().setCode(new CodeableConcept().addCoding(coding("http://progetto-sole.it/fhir/priorita", p.priority(), null))));
            e.getContained().add(o);
        }
        return e;
    }

    static String basicId(Service s, Reservation res) { return res == null ? s.id() : String.format("%s-%06d", s.id(), res.n); }

    /** The NRE a booked service was prescribed under, if any. */
    static String nreOf(Reservation res, Service s) {
        for (String nre : res.nres) {
            Optional<Prescription> p = Store.prescriptions.stream().filter(x -> x.nre().equals(nre)).findFirst();
            if (p.isEmpty() || p.get().items().contains(s)) return nre;
        }
        return null;
    }

    static void addSlot(Out out, Slot s, Reservation res) {
        out.add(encounter(s, res, res == null ? "ONLINE" : res.channel), res == null ? null : pdfLink(res));
        for (Service sv : s.services) out.add(basic(sv, basicId(sv, res), res == null ? null : nreOf(res, sv)));
        out.add(unit(s.unit)).add(struttura(s.unit.str())).add(organization(s.unit.str().org()));
        if (s.prac != null) out.add(practitioner(s.prac));
    }

    // ---- routes ----
    static void handle(Req r) throws IOException {
        if (r.is("POST", 1, "aziende")) aziende(r);
        else if (r.is("GET", 3, "aziende", null, "medici")) medici(r);
        else if (r.is("GET", 2, "prestazioni")) prestazioni(r);
        else if (r.is("POST", 1, "disponibilita")) disponibilita(r);
        else if (r.is("POST", 1, "prenotazioni")) book(r);
        else if (r.is("PUT", 2, "prenotazioni")) move(r);
        else if (r.is("DELETE", 2, "prenotazioni")) cancel(r);
        else if (r.is("GET", 2, "prenotazioni")) pdf(r);
        else if (r.is("GET", 2, "assistiti")) new Out().add(patient(r.authFor(r.path[1]), false)).send(r);
        else if (r.is("GET", 3, "assistiti", null, "prenotazioni")) reservations(r);
        else if (r.is("GET", 3, "assistiti", null, "impegnative")) prescriptions(r);
        else if (r.is("GET", 3, "utenti", null, "tutelati")) {
            Citizen c = r.authFor(r.path[1]);
            Out out = new Out();
            for (String t : c.tutelati) out.add(patient(Store.citizen(t), false));
            out.send(r);
        } else throw new Fail(404, "E404", "Risorsa non trovata");
    }

    static boolean offers(Store.Org o, String regime) {
        return Store.services.values().stream().anyMatch(s -> (regime == null || s.regime().equals(regime)) && s.units().stream().anyMatch(u -> u.str().org() == o));
    }

    static void aziende(Req r) throws IOException {
        List<Resource> rs = entries(r);
        List<String> regimes = params(rs, "regime_erogazione");
        String change = first(params(rs, "cod_prenotazione_da_cambiare"));
        Set<String> flags = new HashSet<>();
        for (Basic b : all(rs, Basic.class)) for (Coding c : b.getCode().getCoding()) if (SYS_FLAG_FUNZ.equals(c.getSystem())) flags.add(c.getCode());
        List<Order> orders = all(rs, Order.class);
        Out out = new Out();
        if (change == null && regimes.isEmpty() && orders.isEmpty()) {   // "Le tue prenotazioni": every azienda, plus "all"
            out.add(new Organization().setName("Tutte le aziende"));
            Store.orgs.values().forEach(o -> out.add(organization(o)));
            out.send(r);
            return;
        }
        List<Service> wanted;
        if (change != null) {
            Reservation res = Store.reservation(change);
            if (res == null) throw new Fail(404, "E404", "Prenotazione " + change + " non trovata");
            regimes = List.of(res.regime);
            wanted = res.slot.services;
        } else wanted = wanted(orders, regimes.isEmpty() ? regime(orders) : regimes.get(0));
        List<String> regs = regimes;
        List<Store.Org> found = Store.orgs.values().stream()
                .filter(o -> regs.isEmpty() || regs.stream().anyMatch(g -> offers(o, g)))
                .filter(o -> !flags.contains("8") || Store.pracs.values().stream().anyMatch(p -> p.online() && p.unit().str().org() == o))
                .toList();
        List<Store.Org> serving = found.stream().filter(o -> wanted.stream().anyMatch(s -> s.units().stream().anyMatch(u -> u.str().org() == o))).toList();
        if (!serving.isEmpty()) found = serving;
        (found.isEmpty() ? Store.orgs.values() : found).forEach(o -> out.add(organization(o)));
        out.send(r);
    }

    static void medici(Req r) throws IOException {
        r.logged();
        String cognome = Objects.toString(r.q("cognome"), "").trim().toLowerCase(Locale.ROOT), nome = Objects.toString(r.q("nome"), "").trim().toLowerCase(Locale.ROOT);
        Out out = new Out();
        for (Prac p : Store.pracs.values()) {
            if (!p.unit().str().org().code().equals(r.path[1])) continue;
            boolean bySurname = p.family().toLowerCase(Locale.ROOT).contains(cognome)
                    || p.services().stream().anyMatch(s -> s.display().toLowerCase(Locale.ROOT).contains(cognome));
            if (bySurname && p.given().toLowerCase(Locale.ROOT).contains(nome)) out.add(practitioner(p));
        }
        out.send(r);
    }

    static void prestazioni(Req r) throws IOException {
        String regime = r.path[1], descr = r.q("descrizione"), primary = r.q("codicePrestazionePrenotata"), mod = r.q("tipoModPrescr"), az = r.q("codiceAzienda");
        Out out = new Out();
        for (Service s : Store.services.values()) {
            if (!s.regime().equals(regime)) continue;
            if (!Store.blank(mod) ? !s.mod().equals(mod) : List.of("1", "11").contains(s.mod())) continue;   // no modulistica: libero accesso
            if (!Store.blank(descr) && !s.display().toLowerCase(Locale.ROOT).contains(descr.trim().toLowerCase(Locale.ROOT))) continue;
            if (Store.blank(primary) ? s.followUpOf() != null : !primary.equals(s.followUpOf())) continue;
            if (!Store.blank(az) && s.units().stream().noneMatch(u -> u.str().org().code().equals(az))) continue;
            out.add(basic(s, s.id(), null));
        }
        out.send(r);
    }

    static void disponibilita(Req r) throws IOException {
        List<Resource> rs = entries(r);
        List<Patient> pats = all(rs, Patient.class);
        if (pats.isEmpty()) throw new Fail(400, "E400", "Assistito mancante");
        Citizen c = r.authFor(cfOf(pats.get(0)));
        List<Organization> orgs = all(rs, Organization.class);
        String orgCode = orgs.isEmpty() ? null : orgCode(orgs.get(0));
        String named = all(rs, Location.class).stream().filter(l -> !l.hasAddress()).map(Location::getName).filter(n -> !Store.blank(n)).findFirst().orElse(null);
        // a struttura of another azienda (on a change, the old reservation's one) does not filter
        String strName = Store.blank(orgCode) || Store.strs.values().stream().anyMatch(s -> s.org().code().equals(orgCode) && s.name().equalsIgnoreCase(named)) ? named : null;
        String from = first(params(rs, "data_da")), change = first(params(rs, "cod_prenotazione_da_cambiare"));
        List<Service> wanted;
        Prac prac = null;
        if (change != null) {
            Reservation res = Store.reservation(change);
            if (res == null || !Store.allowed(Store.tokens.get(r.header("X-Auth")), res.cf)) throw new Fail(404, "E404", "Prenotazione " + change + " non trovata");
            wanted = res.slot.services;
            prac = res.slot.prac;
        } else {
            List<Order> orders = all(rs, Order.class);
            String regime = regime(orders);
            wanted = wanted(orders, regime);
            if ("02".equals(regime)) for (Practitioner p : all(rs, Practitioner.class))
                for (Prac known : Store.pracs.values())
                    if (known.id().equals(p.getIdElement().getIdPart()) || known.text().equals(p.getName().getText())) prac = known;
        }
        if (wanted.isEmpty()) throw new Fail(400, "E400", "Nessuna prestazione prenotabile indicata nella richiesta");
        List<Slot> found = Store.search(wanted, orgCode, strName, prac, Store.blank(from) ? null : LocalDate.parse(from.substring(0, 10)));
        Out out = new Out();
        for (Slot s : found) addSlot(out, s, null);
        if (found.isEmpty()) out.add(outcome(OperationOutcome.IssueSeverity.INFORMATION, "I001",
                "Nessuna disponibilita' trovata per " + c.fullName() + " con i criteri indicati: provare con un'altra azienda, struttura o data."));
        out.send(r);
    }

    /** Contact typed on the contact step: telecoms of the Patient's (or the prescription Patient's) contact. */
    static String[] contact(List<Resource> rs) {
        String[] out = new String[2];
        List<Patient> pats = new ArrayList<>(all(rs, Patient.class));
        for (Order o : all(rs, Order.class)) pats.addAll(all(o.getContained(), Patient.class));
        for (Patient p : pats) for (Patient.ContactComponent cc : p.getContact()) for (ContactPoint t : cc.getTelecom()) {
            if (t.getSystem() == ContactPoint.ContactPointSystem.PHONE && !Store.blank(t.getValue())) out[1] = t.getValue();
            if (t.getSystem() == ContactPoint.ContactPointSystem.EMAIL && !Store.blank(t.getValue())) out[0] = t.getValue();
        }
        return out;
    }

    static Slot offered(Encounter e, Reservation moving) {
        Slot s = Store.slots.get(e.getIdElement().getIdPart());
        if (s == null) throw new Fail(404, "E404", "La disponibilita' scelta non e' piu' valida: ripetere la ricerca");
        boolean same = moving != null && moving.slot.owner().equals(s.owner()) && moving.slot.start.equals(s.start);
        if (!same && Store.taken.contains(s.owner() + "|" + s.start)) throw new Fail(409, "E409", "La disponibilita' scelta non e' piu' libera: sceglierne un'altra");
        return s;
    }

    static void book(Req r) throws IOException {
        List<Resource> rs = entries(r);
        List<Patient> pats = all(rs, Patient.class);
        if (pats.isEmpty()) throw new Fail(400, "E400", "Assistito mancante");
        Citizen c = r.authFor(cfOf(pats.get(pats.size() - 1)));
        List<Order> orders = all(rs, Order.class);
        List<Encounter> encs = all(rs, Encounter.class);
        if (encs.isEmpty()) throw new Fail(400, "E400", "Nessuna disponibilita' scelta");
        List<Slot> chosen = new ArrayList<>();
        for (Encounter e : encs) {
            Slot s = offered(e, null);
            if (chosen.stream().anyMatch(x -> x.owner().equals(s.owner()) && x.start.equals(s.start))) throw new Fail(409, "E409", "Disponibilita' scelta due volte");
            chosen.add(s);
        }
        List<String> nres = new ArrayList<>();
        for (Order o : orders) for (Identifier i : o.getIdentifier()) if (SYS_RICETTA.equals(i.getSystem())) nres.add(i.getValue());
        String regime = regime(orders), mod = orders.stream().map(o -> extCode(o, URL_MODULISTICA)).filter(Objects::nonNull).findFirst().orElse(null);
        String[] contact = contact(rs);
        Out out = new Out();
        for (Slot s : chosen) {
            List<String> mine = nres.stream().filter(n -> Store.prescriptions.stream().noneMatch(p -> p.nre().equals(n))
                    || Store.prescriptions.stream().anyMatch(p -> p.nre().equals(n) && p.items().stream().anyMatch(s.services::contains))).toList();
            Service first = s.services.get(0);
            Reservation res = Store.book(c, s, "ONLINE", regime == null ? first.regime() : regime, mod == null ? first.mod() : mod, mine, contact[0], contact[1]);
            addSlot(out, s, res);
        }
        out.send(r);
    }

    static void move(Req r) throws IOException {
        Reservation res = Store.reservation(r.path[1]);
        if (res == null) throw new Fail(404, "E404", "Prenotazione " + r.path[1] + " non trovata");
        Citizen c = r.authFor(res.cf);
        List<Resource> rs = entries(r);
        String richiesta = first(params(rs, "cod_richiesta_prenotazione"));
        if (richiesta != null && !richiesta.equals(res.richiesta)) throw new Fail(400, "E400", "Il codice della richiesta non corrisponde alla prenotazione");
        List<Encounter> encs = all(rs, Encounter.class);
        if (encs.isEmpty()) throw new Fail(400, "E400", "Nessuna nuova disponibilita' scelta");
        Slot s = offered(encs.get(0), res);
        String[] contact = contact(rs);
        if (contact[0] != null) res.email = contact[0];
        if (contact[1] != null) res.phone = contact[1];
        Store.taken.remove(res.slot.owner() + "|" + res.slot.start);
        res.slot = s;
        Store.taken.add(s.owner() + "|" + s.start);
        res.price = s.services.stream().mapToDouble(Service::price).sum();
        Store.log(c, "PRENOTAZIONI", "Modifica della prenotazione " + res.code + ": nuovo appuntamento il " + s.start.format(Store.HUMAN) + " presso " + s.unit.name());
        Out out = new Out();
        addSlot(out, s, res);
        out.send(r);
    }

    static void cancel(Req r) throws IOException {
        Reservation res = Store.reservation(r.path[1]);
        String cf = r.q("codiceFiscale"), az = r.q("codiceAzienda");
        if (res == null || !res.cf.equalsIgnoreCase(Objects.toString(cf, "")) || (!Store.blank(az) && !az.equals(res.slot.unit.str().org().code())))
            throw new Fail(404, "E404", "Nessuna prenotazione corrisponde ai dati indicati");
        if (!"ALTRO".equals(r.q("canale")) || !Store.blank(r.header("X-Auth"))) r.authFor(res.cf);   // by code: code + CF suffice
        Store.reservations.remove(res);
        Store.taken.remove(res.slot.owner() + "|" + res.slot.start);
        Citizen c = Store.citizen(res.cf);
        Store.log(c, "PRENOTAZIONI", "Disdetta della prenotazione " + res.code + " (" + Store.names(res.slot) + " del " + res.slot.start.format(Store.HUMAN) + ")");
        new Out().add(outcome(OperationOutcome.IssueSeverity.INFORMATION, "I002",
                "La prenotazione n. " + res.aziendale + " del " + res.slot.start.format(Store.HUMAN) + " e' stata disdetta.")).send(r);
    }

    static void pdf(Req r) throws IOException {
        Reservation res = Store.reservation(r.path[1]);
        if (res == null || !res.cf.equalsIgnoreCase(Objects.toString(r.q("codiceFiscale"), "")))
            throw new Fail(404, "E404", "Promemoria non disponibile: prenotazione non trovata");
        Citizen c = Store.citizen(res.cf);
        Slot s = res.slot;
        List<String> lines = new ArrayList<>(List.of(
                "Assistito: " + c.fullName() + " - " + c.cf,
                "Codice prenotazione: " + res.code.split("\\.")[2] + "   Numero prenotazione: " + res.aziendale,
                "Codice richiesta: " + res.richiesta + "   Canale: " + res.channel, "",
                "Appuntamento: " + s.start.format(Store.HUMAN),
                "Presso: " + s.unit.name() + " - " + s.unit.str().name(),
                "Indirizzo: " + s.unit.line() + ", " + s.unit.city(),
                "Azienda: " + s.unit.str().org().name()));
        if (s.prac != null) lines.add("Medico: " + s.prac.text());
        lines.add("");
        lines.add("Prestazioni:");
        s.services.forEach(sv -> lines.add(" - " + sv.code() + " " + sv.display()));
        if (!res.nres.isEmpty()) lines.add("Ricette: " + String.join(", ", res.nres));
        lines.add("");
        lines.add(res.price > 0 ? String.format(Locale.ITALY, "Importo da pagare: %.2f EUR (codice incasso %s)", res.price, res.incasso) : "Nessun importo da pagare");
        lines.add("Contatti: " + Objects.toString(res.email, "") + " " + Objects.toString(res.phone, ""));
        s.services.stream().map(Service::warning).filter(Objects::nonNull).findFirst().ifPresent(w -> lines.add("Avvertenze: " + w));
        StubServer.send(r.x, 200, "application/pdf", Pdf.make("Promemoria di prenotazione", lines));
    }

    static void reservations(Req r) throws IOException {
        String cf = r.path[1], byCode = r.q("codicePrenotazioneAziendale"), az = r.q("codiceAzienda");
        if (Store.blank(byCode)) r.authFor(cf);   // looking a reservation up by its number needs no login
        List<String> regimes = r.qs("regimiErogazione");
        List<Reservation> found = Store.reservations.stream()
                .filter(x -> x.cf.equalsIgnoreCase(cf))
                .filter(x -> regimes.isEmpty() || regimes.contains(x.regime))
                .filter(x -> Store.blank(az) || x.slot.unit.str().org().code().equals(az))
                .filter(x -> Store.blank(byCode) || x.aziendale.equals(byCode.trim()) || x.code.equals(byCode.trim()))
                .sorted(Comparator.comparing(x -> x.slot.start)).toList();
        if (!Store.blank(byCode) && found.isEmpty()) throw new Fail(404, "E404", "Nessuna prenotazione trovata con il numero e il codice fiscale indicati");
        Out out = new Out();
        for (Reservation x : found) addSlot(out, x.slot, x);
        out.send(r);
    }

    static void prescriptions(Req r) throws IOException {
        Citizen c = r.authFor(r.path[1]);
        List<Prescription> open = Store.openPrescriptions(c.cf);
        open = open.subList(0, Math.min(open.size(), Math.max(1, r.qi("maxResult", 10))));
        Out out = new Out();
        for (Prescription p : open) {
            Order o = new Order();
            o.setId("imp-" + p.nre());
            o.addIdentifier().setSystem(SYS_RICETTA).setValue(p.nre());
            o.setDateElement(new DateTimeType(Date.from(p.date().atStartOfDay(ZoneId.systemDefault()).toInstant()), TemporalPrecisionEnum.DAY));
            o.setSource(new Reference("Practitioner/" + p.by().id()));
            o.setReason(new CodeableConcept().addCoding(new Coding().setDisplay(p.quesito())).setText(p.quesito()));
            o.getWhen().setCode(new CodeableConcept().addCoding(coding("http://progetto-sole.it/fhir/priorita", p.priority(), null)));
            if (!c.esenzioni.isEmpty())
                o.addExtension().setUrl(URL_ESENZIONE).setValue(coding(null, (String) c.esenzioni.get(0).get("codice"), (String) c.esenzioni.get(0).get("descrizione")));
            else o.addExtension().setUrl(URL_FASCIA).setValue(coding(null, c.fascia, c.fasciaDescr));
            DiagnosticOrder d = new DiagnosticOrder();
            d.setId("dia");
            d.setStatus(DiagnosticOrder.DiagnosticOrderStatus.REQUESTED);
            d.setSubject(new Reference("#pat"));
            List_ branches = new List_();
            branches.setId("orderBranche");
            branches.setStatus(List_.ListStatus.CURRENT).setMode(List_.ListMode.SNAPSHOT);
            LinkedHashSet<String> brs = new LinkedHashSet<>();
            for (Service s : p.items()) {
                d.addItem().setCode(new CodeableConcept().addCoding(coding(SYS_PRIMARIA, s.code(), s.display()))
                        .addCoding(coding(SYS_BRANCA, s.branca(), Store.BRANCHE.get(s.branca()))));
                brs.add(s.branca());
            }
            for (String b : brs) branches.addEntry().setItem(new Reference("Basic/brn-0" + b));
            o.getContained().add(d);
            o.getContained().add(patient(c, true));
            o.getContained().add(branches);
            o.setSubject(new Reference("#pat"));
            o.addDetail(new Reference("#dia"));
            o.addDetail(new Reference("#orderBranche"));
            out.add(o);
        }
        for (Prescription p : open) out.add(prescriber(p.by()));
        for (Store.Org o : Store.orgs.values()) if (offers(o, "01")) out.add(organization(o));
        for (Prescription p : open) for (Service s : p.items()) {
            Basic b = new Basic();
            b.setId("brn-0" + s.branca());
            b.setCode(new CodeableConcept().addCoding(coding(SYS_BRANCA, s.branca(), Store.BRANCHE.get(s.branca()))));
            out.add(b);
        }
        if (open.isEmpty()) out.add(outcome(OperationOutcome.IssueSeverity.INFORMATION, "I003", "Non ci sono impegnative da prenotare per " + c.fullName() + "."));
        out.send(r);
    }
}

/*
 * Exercises the instance-based QDimToXBRLNS converter in both directions: XBRL instances become
 * QDim documents of context, fact, tuple and foot elements, and QDim data becomes XBRL with
 * contexts, units, footnote links and leading comments. readModel loads the mapping and report
 * documents before every test, so any test can append report or cell elements without affecting
 * the others. The helpers either build small QDim inputs in memory or run the sample instance,
 * then reparse the produced text as a dom4j tree that assertions query with XPath, usually by
 * local name.
 */
package it.galtelio.banx.teni.xbrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDimToXBRLNSTest {

	static final String MODEL = "stubs/C:/Users/mario.rossi/Documents/Quantrix/Modelli/XBRL/GAAP Italia/2015-12-14/QDim";
	static final String SAMPLE = "stubs/sample.xbrl";

	@TempDir
	Path tmp;

	/**
	 * A field initializer, so JUnit's default per-method test instance gives each test its own
	 * converter, along with whatever state its transformations leave behind.
	 */
	QDimToXBRLNS converter = new QDimToXBRLNS();

	/**
	 * Every transformation reads mappingDoc and reportDoc, so both are set before each test runs;
	 * tests that need extra cells append to these fresh copies.
	 */
	@BeforeEach
	void readModel() throws Exception {
		converter.mappingDoc = converter.readXMLQDimFile(MODEL, "mapping.xml");
		converter.reportDoc = converter.readXMLQDimFile(MODEL, "report.xml");
	}

	// QDim data with context c1 (2016), whose id_prev c0 is not in the data
	static String qDim(String rootAttrs, String content) {
		// rootAttrs is spliced raw into the root start tag, so passing an empty string yields a
		// root with no schemaRef, which missingSchemaRefIsOnlyLogged relies on.
		return "<instance xmlns:itcc-ci=\"http://www.infocamere.it/itnn/fr/itcc/ci/2015-12-14\" " + rootAttrs + ">"
			+ "<context id=\"c1\" id_prev=\"c0\"><entity scheme=\"http://www.infocamere.it\">01234567890</entity>"
			+ "<period><startDate>2016-01-01</startDate><endDate>2016-12-31</endDate></period>"
			+ "<unit>eur</unit><scenario>Depositato</scenario></context>" + content + "</instance>";
	}

	/**
	 * Cell, context and value are concatenated without escaping, so callers pass plain text free
	 * of markup characters.
	 */
	static String fact(String cell, String context, String value) {
		return "<fact cell_code=\"" + cell + "\" context_code=\"" + context + "\">" + value + "</fact>";
	}

	/**
	 * Uses the string form of the transformation, so no file is written; the text is reparsed so
	 * the tests can query it with XPath.
	 */
	Element sampleToQDim() throws Exception {
		converter.readXBRLInstanceFile(SAMPLE);
		return DocumentHelper.parseText(converter.transformXBRLInstanceStr()).getRootElement();
	}

	/**
	 * Sets qDimDataDoc directly instead of reading a file, then converts it to XBRL text and
	 * reparses it.
	 */
	Element toXBRL(String qDimData) throws Exception {
		converter.qDimDataDoc = converter.readXmlDocStr(qDimData);
		return DocumentHelper.parseText(converter.transformXMLQDimDataStr()).getRootElement();
	}

	/**
	 * The relative path selects only the root's direct fact children, so facts nested inside tuple
	 * elements are not returned.
	 */
	static List<Element> facts(Element qdim, String cell) {
		return (List) qdim.selectNodes("fact[@cell_code='" + cell + "']");
	}

	/**
	 * Matching on local-name avoids binding the taxonomy prefix; returns the first direct child
	 * with that name, or null if there is none.
	 */
	static Element item(Element xbrl, String name) {
		return (Element) xbrl.selectSingleNode("*[local-name()='" + name + "']");
	}

	/**
	 * File round trip: the sample instance is written as a QDim file in the temp folder, then read
	 * back to check schemaRef, the three contexts, tuples and their codes, the foot count and the
	 * error text.
	 */
	@Test
	void xbrlInstanceFileToQDim() throws Exception {
		converter.readXBRLInstanceFile(SAMPLE);
		String out = tmp.resolve("sample.xbrl.xml").toString();
		converter.transformXBRLInstance(out);
		Element qdim = converter.parseXML(out).getRootElement();

		assertEquals("itcc-ci-abb-2015-12-14.xsd", qdim.attributeValue("schemaRef"));
		List<Element> contexts = qdim.elements("context");
		assertEquals(List.of("c0", "c1", "c2"), contexts.stream().map(c -> c.attributeValue("id")).toList());
		assertEquals("eur", contexts.get(1).elementText("unit"));
		Element nome = facts(qdim, "T0000.D01.1.001").get(0);
		assertEquals("c1", nome.attributeValue("context_code"));
		assertEquals("Alfa S.p.A.", nome.getText());
		List<Element> tuples = qdim.elements("tuple");
		assertEquals(List.of("T0030.D01.1_N1", "T0030.D01.1_N2"), tuples.stream().map(t -> t.attributeValue("code")).toList());
		assertEquals("c1", tuples.get(1).attributeValue("context_code"));
		assertEquals("Banca Due", tuples.get(1).selectSingleNode("fact[@cell_code='T0030.D01.1.001']").getText());
		assertEquals(2, qdim.elements("foot").size());
		// transformErrors lists each element that has no cell in the mapping, with its count, one
		// per line; the sample holds one such element.
		assertEquals("ElementoNonMappato (1)\n", converter.transformErrors);
	}

	/**
	 * isContextPrev accepts a context whose endDate equals the given date or falls one day before
	 * it, and rejects a gap of two days.
	 */
	@Test
	void contextsLinkedByDate() throws Exception {
		Element cntx = DocumentHelper.parseText("<context><period><endDate>2015-12-31</endDate></period></context>").getRootElement();
		assertTrue(converter.isContextPrev("2015-12-31", cntx));
		assertTrue(converter.isContextPrev("2016-01-01", cntx));
		assertFalse(converter.isContextPrev("2016-01-02", cntx));

		Element qdim = sampleToQDim();
		Element c0 = (Element) qdim.selectSingleNode("context[@id='c0']");
		Element c2 = (Element) qdim.selectSingleNode("context[@id='c2']");
		assertEquals("c0", qdim.selectSingleNode("context[@id='c1']/@id_prev").getText());
		// l'instant 2014-12-31 senza duration ha un context di un anno che lo precede
		assertEquals("c2", c0.attributeValue("id_prev"));
		// The context created for the lone instant spans one year ending on that instant's date,
		// and nothing precedes it, so it has no id_prev.
		assertEquals("2013-12-31", c2.element("period").elementText("startDate"));
		assertEquals("2014-12-31", c2.element("period").elementText("endDate"));
		assertNull(c2.attributeValue("id_prev"));

		// periodStartLabel: il valore va al context successivo, quello dell'ultimo context è scartato
		List<Element> start = facts(qdim, "T0020.D01.1.001");
		assertEquals(2, start.size());
		// Two of the three contexts have a successor, so two start facts remain: one for c1, which
		// links back through id_prev c0, and one for c0, which links back through id_prev c2.
		assertEquals("40000", qdim.selectSingleNode("fact[@cell_code='T0020.D01.1.001' and @context_code='c1']").getText());
		assertEquals("30000", qdim.selectSingleNode("fact[@cell_code='T0020.D01.1.001' and @context_code='c0']").getText());
	}

	@Test
	void entryPointRolesFilterReports() throws Exception {
		// The schemaRef entry point decides which reports are mapped: with the sample's entry
		// point, T0002 gets a fact and T0100 gets none.
		Element qdim = sampleToQDim();
		assertEquals(1, facts(qdim, "T0002.D01.1.001").size());
		assertTrue(facts(qdim, "T0100.D01.1.001").isEmpty());

		// seconda trasformazione sullo stesso oggetto: i fact dei tuple non si ripetono
		converter.XBRLInstanceDoc.getRootElement().element("schemaRef").attribute("href").setValue("itcc-ci-ese-2015-12-14.xsd");
		Element qdimEse = DocumentHelper.parseText(converter.transformXBRLInstanceStr()).getRootElement();
		assertEquals("300000", facts(qdimEse, "T0100.D01.1.001").get(0).getText());
		// The first tuple still has exactly two facts, so the tuple facts from the first run were
		// not appended again.
		assertEquals(2, qdimEse.elements("tuple").get(0).elements("fact").size());
	}

	@Test
	void defFlags() throws Exception {
		// Adds report T0428 with one cell whose def_code equals its own code and whose concept
		// matches the fact appended to the instance below.
		converter.mappingDoc.getRootElement().addElement("report").addAttribute("code", "T0428").addElement("cell")
			.addAttribute("code", "T0428.D01.1.003.001").addAttribute("def_code", "T0428.D01.1.003.001")
			.addAttribute("prefix", "itcc-ci").addAttribute("name", "DebitiTributari");
		converter.reportDoc.getRootElement().addElement("report").addAttribute("code", "T0428")
			.addAttribute("role", "http://www.infocamere.it/itnn/fr/itcc/role/NotaIntegrativa");
		converter.readXBRLInstanceFile(SAMPLE);
		converter.XBRLInstanceDoc.getRootElement().addElement("itcc-ci:DebitiTributari").addAttribute("contextRef", "d2016").setText("5");
		Element qdim = DocumentHelper.parseText(converter.transformXBRLInstanceStr()).getRootElement();

		// def is 1 for a cell defined in its own table; T0020.D01.1.001 gets 0 because its
		// definition is in T0001, as the comment below notes.
		assertEquals("1", facts(qdim, "T0001.D01.1.002").get(0).attributeValue("def"));
		// definizione nella tabella T0001 usata dalla tabella T0020
		assertEquals("0", facts(qdim, "T0020.D01.1.001").get(0).attributeValue("def"));
		assertEquals("1", facts(qdim, "T0020.D01.1.002").get(0).attributeValue("def"));
		// correzione RF della tassonomia 2015-12-14
		assertEquals("0", facts(qdim, "T0428.D01.1.003.001").get(0).attributeValue("def"));
	}

	@Test
	void footnotesOfPersonalizedReports() throws Exception {
		Element qdim = sampleToQDim();
		Element attivo = (Element) qdim.selectSingleNode("fact[@cell_code='T0001.D01.1.001' and @context_code='c1']");
		assertEquals("f1", attivo.attributeValue("id"));
		// The fact has two footnotes, and label joins their labels, 2 and 3, with ')(' between
		// them.
		assertEquals("2)(3", attivo.attributeValue("label"));
		List<Element> foots = qdim.elements("foot");
		// Each footnote becomes its own foot element, carrying its label plus the report_code and
		// cell_code of the fact it annotates.
		assertEquals(List.of("2", "3"), foots.stream().map(f -> f.attributeValue("label")).toList());
		assertEquals("T0001", foots.get(0).attributeValue("report_code"));
		assertEquals("T0001.D01.1.001", foots.get(1).attributeValue("cell_code"));
		assertEquals("Comprende i crediti verso soci.", foots.get(0).getText());
		// T0020 non è tra i report personalizzati: niente id né foot
		assertNull(facts(qdim, "T0020.D01.1.002").get(0).attributeValue("id"));
	}

	@Test
	void qDimFileToXBRLWithVersionComment() throws Exception {
		Path data = tmp.resolve("qdim.xml");
		// The T0001 fact carries id f1, and the foot element points to it through href.
		Files.writeString(data, qDim("schemaRef=\"itcc-ci-abb-2015-12-14.xsd\"",
			"<fact cell_code=\"T0001.D01.1.001\" context_code=\"c1\" id=\"f1\">150000</fact>"
			+ fact("T0000.D01.1.001", "c1", "Alfa S.p.A.")
			+ "<tuple code=\"T0030.D01.1_N1\">" + fact("T0030.D01.1.001", "c1", "Banca Uno") + fact("T0030.D01.1.002", "c1", "20000") + "</tuple>"
			+ "<foot href=\"f1\">Nota.</foot>"));
		converter.readXMLQDimDataFile(data.toString());
		String out = tmp.resolve("qdim.xbrl").toString();
		// The second argument is written as the first comment of the output document, ahead of the
		// converter's own Version comment.
		converter.transformXMLQDimData(out, "Generatore 1.0");
		Document doc = converter.parseXML(out);
		Element xbrl = doc.getRootElement();

		List<Comment> comments = (List) doc.selectNodes("comment()");
		assertEquals("Generatore 1.0", comments.get(0).getText());
		assertTrue(comments.get(1).getText().startsWith("Version "));
		assertEquals("itcc-ci-abb-2015-12-14.xsd", xbrl.element("schemaRef").attributeValue("href"));
		List<Element> contexts = xbrl.elements("context");
		// Each QDim context yields an instant context and a duration context, suffixed _i and _d,
		// with c1's pair first and c0's second.
		assertEquals(List.of("c1_i", "c1_d", "c0_i", "c0_d"), contexts.stream().map(c -> c.attributeValue("id")).toList());
		// c0 manca nei dati: è creato un anno prima di c1
		assertEquals("2015-01-01", contexts.get(3).element("period").elementText("startDate"));
		// The created c0 instant falls on the day before c1's startDate, closing the year that the
		// c0 duration spans.
		assertEquals("2015-12-31", contexts.get(2).element("period").elementText("instant"));
		assertEquals("Depositato", contexts.get(0).element("scenario").elementText("scen"));
		// The unit text eur from the context becomes the ISO 4217 euro measure.
		assertEquals("iso4217:EUR", xbrl.element("unit").elementText("measure"));

		Element attivo = item(xbrl, "TotaleAttivo");
		assertEquals("c1_i", attivo.attributeValue("contextRef"));
		assertEquals("f1", attivo.attributeValue("id"));
		assertEquals("c1_d", item(xbrl, "DatiAnagraficiDenominazione").attributeValue("contextRef"));
		// The tuple element holds its two facts as child elements.
		assertEquals(2, item(xbrl, "DebitiVersoBanche").elements().size());
		// Footnote f1 is linked three ways: loc points to #f1, footnote holds the text, and the
		// arc goes to foot_f1.
		Element footLink = xbrl.element("footnoteLink");
		assertEquals("#f1", footLink.element("loc").attributeValue("href"));
		assertEquals("Nota.", footLink.elementText("footnote"));
		assertEquals("foot_f1", footLink.element("footnoteArc").attributeValue("to"));
	}

	@Test
	void stringInputBothWays() throws Exception {
		// Round trip using strings only: QDim text becomes XBRL, and that XBRL goes back to QDim,
		// where the context id comes back as c1 with id_prev c0.
		Element xbrl = toXBRL(qDim("schemaRef=\"itcc-ci-abb-2015-12-14.xsd\"", fact("T0001.D01.1.001", "c1", "150000")));
		assertEquals("150000", item(xbrl, "TotaleAttivo").getText());

		converter.XBRLInstanceDoc = DocumentHelper.createDocument();
		// This overload fills the document it is given instead of returning a new one, so
		// XBRLInstanceDoc is created first.
		converter.readXmlDocStr(converter.XBRLInstanceDoc, xbrl.getDocument().asXML());
		Element qdim = DocumentHelper.parseText(converter.transformXBRLInstanceStr()).getRootElement();
		assertEquals("c0", qdim.selectSingleNode("context[@id='c1']/@id_prev").getText());
		assertEquals("150000", qdim.selectSingleNode("fact[@cell_code='T0001.D01.1.001' and @context_code='c1']").getText());
	}

	@Test
	void unitsAndDecimalsByType() throws Exception {
		String[] types = {"monetary", "shares", "pure", "decimal", "num:percent", "string", "date"};
		StringBuilder cells = new StringBuilder("<mapping><report code=\"T0001\">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < types.length; i++) {
			cells.append("<cell code=\"C" + i + "\" prefix=\"itcc-ci\" name=\"N" + i + "\" periodType=\"duration\" type=\"" + types[i] + "\"/>");
			data.append(fact("C" + i, "c1", "1"));
		}
		// Replaces the loaded mapping, so only the seven cells C0 to C6 exist in this test.
		converter.mappingDoc = converter.readXmlDocStr(cells + "</report></mapping>");
		converter.qDimDataDoc = converter.readXmlDocStr(qDim("", data.toString()));
		String out = tmp.resolve("units.xbrl").toString();
		converter.transformXMLQDimData(out);
		Element xbrl = converter.parseXML(out).getRootElement();

		List<Element> units = xbrl.elements("unit");
		// Each unit is declared once, in order of first use: monetary gives eur, shares gives
		// shares, and pure, decimal and percent share pure.
		assertEquals(List.of("eur", "shares", "pure"), units.stream().map(u -> u.attributeValue("id")).toList());
		assertEquals("xbrli:shares", units.get(1).elementText("measure"));
		String[] unitRefs = {"eur", "shares", "pure", "pure", "pure", null, null};
		// Percent is the only type with two decimals and the other numeric types get 0; string and
		// date facts get neither unitRef nor decimals.
		String[] decimals = {"0", "0", "0", "0", "2", null, null};
		for (int i = 0; i < types.length; i++) {
			assertEquals(unitRefs[i], item(xbrl, "N" + i).attributeValue("unitRef"), types[i]);
			assertEquals(decimals[i], item(xbrl, "N" + i).attributeValue("decimals"), types[i]);
		}
	}

	@Test
	void duplicateFactsFirstWinsAndConflictsAreRecorded() throws Exception {
		Element xbrl = toXBRL(qDim("", fact("T0001.D01.1.001", "c1", "150000") + fact("T0001.D01.1.001", "c1", "150000")
			+ fact("T0001.D01.1.001", "c1", "999")));
		// The exact repeat and the differing value 999 are both left out, so one TotaleAttivo
		// remains, holding the first value.
		assertEquals(1, xbrl.selectNodes("*[local-name()='TotaleAttivo']").size());
		assertEquals("150000", item(xbrl, "TotaleAttivo").getText());

		// dupliErrorMap is keyed by the first fact as a pair of cell code and value, and maps to
		// the conflicting facts; the exact repeat of 150000 is not recorded as a conflict.
		assertEquals(1, converter.dupliErrorMap.size());
		// String[] keys compare by identity, so the key is taken from keySet rather than built
		// anew for get.
		String[] first = converter.dupliErrorMap.keySet().iterator().next();
		assertEquals(List.of("T0001.D01.1.001", "150000"), List.of(first));
		List<String[]> conflicts = converter.dupliErrorMap.get(first);
		assertEquals(1, conflicts.size());
		assertEquals("999", conflicts.get(0)[1]);
	}

	@Test
	void periodStartFactsGoToThePreviousContext() throws Exception {
		// c0 è creato da id_prev di c1 e non ha a sua volta un context precedente
		Element xbrl = toXBRL(qDim("", fact("T0020.D01.1.001", "c1", "40000") + fact("T0020.D01.1.001", "c0", "30000")));
		List<Element> start = (List) xbrl.selectNodes("*[local-name()='PatrimonioNettoCapitale']");
		// c1's start value moves to its previous context c0 as an instant; c0 has no previous
		// context, so its own value 30000 is not written.
		assertEquals(1, start.size());
		assertEquals("c0_i", start.get(0).attributeValue("contextRef"));
		assertEquals("40000", start.get(0).getText());
	}

	@Test
	void missingSchemaRefIsOnlyLogged() throws Exception {
		Element xbrl = toXBRL(qDim("", fact("T0001.D01.1.001", "c1", "150000")));
		// The schemaRef element is still written, only without href, and the facts still get their
		// contexts.
		assertNull(xbrl.element("schemaRef").attributeValue("href"));
		assertEquals("c1_i", item(xbrl, "TotaleAttivo").attributeValue("contextRef"));
	}

	@Test
	void dimensionMapFromChildElements() throws Exception {
		converter.setDimensionMap(converter.readXmlDocStr("<dimensions><report code=\"D01\"><child code=\"D01.1\" name=\"Italia\"/>"
			+ "<child code=\"D01.2\" name=\"Estero\"/></report><report code=\"D02\"><group><child code=\"D02.1\" name=\"Totale\"/></group></report></dimensions>"));
		// Each child becomes an entry from its code to its name, including a child nested inside a
		// group, which gives three entries from two reports.
		assertEquals(3, converter.dimensionMap.size());
		assertEquals("Estero", converter.dimensionMap.get("D01.2"));
		assertEquals("Totale", converter.dimensionMap.get("D02.1"));
	}
}

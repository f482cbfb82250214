/*
 * Drives the static QDimToXBRL converter on a model folder: it loads the mapping and report
 * documents, reads QDim data, writes an XBRL instance, and reads that instance back into QDim. The
 * converter keeps every document in static fields, so each test reloads them through
 * readModelAndData. Later calls such as transformXBRLInstanceStr work on whatever the previous
 * call left in those fields.
 */
package it.galtelio.banx.teni.xbrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QDimToXBRLStaticTest {

	static final String MODEL = "stubs/D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29";

	@TempDir
	Path tmp;

	// The calls of QDimToXBRL.main, on the stubs/ model folder
	private void readModelAndData() throws Exception {
		// Static fields outlive a single test, so every test calls this first to reset the
		// mapping, report and data documents.
		QDimToXBRL.mappingDoc = QDimToXBRL.readXMLQDimFile(MODEL + "/QDim", "mapping.xml");
		QDimToXBRL.reportDoc = QDimToXBRL.readXMLQDimFile(MODEL + "/QDim", "report.xml");
		QDimToXBRL.readXMLQDimDataFile(MODEL + "/istanze/QDataTest/xml/get_instance_data.xml");
	}

	/**
	 * Writes into the temp folder and returns the path so the caller can parse the output or feed
	 * it back in.
	 */
	private String writeXBRL() {
		String instancePath = tmp.resolve("get_instance_data.xbrl").toString();
		QDimToXBRL.transformXMLQDimData(instancePath);
		return instancePath;
	}

	/**
	 * Returns direct children only, matched by local name and contextRef, so tuple members are
	 * found by passing the tuple as parent.
	 */
	private static List<Element> facts(Element parent, String name, String context) {
		return (List) parent.selectNodes("*[local-name()='" + name + "' and @contextRef='" + context + "']");
	}

	@Test
	void qDimDataToXBRLFile() throws Exception {
		readModelAndData();
		Element xbrl = QDimToXBRL.parseXML(writeXBRL()).getRootElement();

		assertEquals("xbrl", xbrl.getName());
		assertEquals("itcc-ci-2009-01-29.xsd", xbrl.element("schemaRef").attributeValue("href"));
		List<Element> contexts = xbrl.elements("context");
		// The same _i/_d pairing as the instance-based converter: c1's pair first, then c0's.
		assertEquals(List.of("c1_i", "c1_d", "c0_i", "c0_d"), contexts.stream().map(c -> c.attributeValue("id")).toList());
		assertEquals("2009-12-31", contexts.get(0).element("period").elementText("instant"));
		assertEquals("2008-01-01", contexts.get(3).element("period").elementText("startDate"));
		assertEquals("Depositato", contexts.get(3).element("scenario").elementText("scen"));
		assertEquals("iso4217:EUR", xbrl.element("unit").elementText("measure"));

		Element attivo = facts(xbrl, "TotaleAttivo", "c1_i").get(0);
		// Monetary facts use unitRef EUR with decimals 0, while the text fact below carries no
		// unitRef.
		assertEquals("EUR", attivo.attributeValue("unitRef"));
		assertEquals("0", attivo.attributeValue("decimals"));
		assertEquals("150000", attivo.getText());
		assertNull(facts(xbrl, "DatiAnagraficiDenominazione", "c1_d").get(0).attributeValue("unitRef"));
		// cella periodStartLabel di c1 spostata nel context id_prev c0
		assertEquals("40000", facts(xbrl, "PatrimonioNettoCapitale", "c0_i").get(0).getText());

		List<Element> tuples = xbrl.elements("DebitiVersoBanche");
		assertEquals(2, tuples.size());
		assertEquals("Banca Due", facts(tuples.get(1), "DebitiVersoBancheIstituto", "c1_d").get(0).getText());
	}

	@Test
	void xbrlInstanceToQDim() throws Exception {
		readModelAndData();
		// The XBRL just written becomes the input, so this test covers a full round trip.
		QDimToXBRL.readXBRLInstanceFile(writeXBRL());
		String qDimPath = tmp.resolve("qdim.xml").toString();
		QDimToXBRL.transformXBRLInstance(qDimPath);
		Element qdim = QDimToXBRL.parseXML(qDimPath).getRootElement();

		assertEquals("itcc-ci-2009-01-29.xsd", qdim.attributeValue("schemaRef"));
		List<Element> contexts = qdim.elements("context");
		// Back in QDim each context keeps its _d id; c0_d comes first and is the only one without
		// id_prev.
		assertEquals("c0_d", contexts.get(0).attributeValue("id"));
		assertNull(contexts.get(0).attributeValue("id_prev"));
		assertEquals("c1_d", contexts.get(1).attributeValue("id"));
		assertEquals("c0_d", contexts.get(1).attributeValue("id_prev"));
		assertEquals("EUR", contexts.get(1).elementText("unit"));
		assertEquals("Depositato", contexts.get(1).elementText("scenario"));

		assertEquals("40000", qdim.selectSingleNode("fact[@cell_code='T0001.D01.1.002' and @context_code='c0_d']").getText());
		// periodStartLabel: il fact di c0 passa al context successivo, quello di c1 (ultimo) non è scritto
		List<Element> start = (List) qdim.selectNodes("fact[@cell_code='T0020.D01.1.001']");
		assertEquals(1, start.size());
		assertEquals("c1_d", start.get(0).attributeValue("context_code"));
		assertEquals("40000", start.get(0).getText());

		List<Element> tuples = qdim.elements("tuple");
		assertEquals("T0030.D01.1_N1", tuples.get(0).attributeValue("code"));
		assertEquals("T0030.D01.1_N2", tuples.get(1).attributeValue("code"));
		assertEquals(2, tuples.get(1).elements("fact").size());

		// seconda trasformazione nello stesso processo: i fact dei tuple non si ripetono
		Document fromStr = DocumentHelper.parseText(QDimToXBRL.transformXBRLInstanceStr());
		assertEquals(qdim.elements("fact").size(), fromStr.getRootElement().elements("fact").size());
		assertEquals(2, fromStr.getRootElement().elements("tuple").get(1).elements("fact").size());
		assertEquals(fromStr.asXML(), QDimToXBRL.qDimDataDoc.asXML());

		// un elemento senza cella nel mapping e un fact in un instant senza duration non sono scritti
		Element xbrl = QDimToXBRL.XBRLInstanceDoc.getRootElement();
		Element attivo = facts(xbrl, "TotaleAttivo", "c1_i").get(0);
		Element unmapped = attivo.createCopy();
		unmapped.setName("ElementoNonMappato");
		// Copies the third context, c0_i, and moves its instant earlier so no duration context
		// ends there; a fact pointing at it and the unmapped element must both be skipped.
		Element open = ((Element) xbrl.elements("context").get(2)).createCopy();
		open.addAttribute("id", "open").element("period").element("instant").setText("2007-12-31");
		Element openFact = attivo.createCopy();
		openFact.addAttribute("contextRef", "open");
		xbrl.add(unmapped);
		xbrl.add(open);
		xbrl.add(openFact);
		Document withSkipped = DocumentHelper.parseText(QDimToXBRL.transformXBRLInstanceStr());
		assertEquals(qdim.elements("fact").size(), withSkipped.getRootElement().elements("fact").size());
	}

	@Test
	void duplicateFactsFirstWins() throws Exception {
		readModelAndData();
		// Appends a later fact with the same cell and context as an existing one; the earlier
		// value 150000 must win.
		QDimToXBRL.qDimDataDoc.getRootElement().addElement("fact")
			.addAttribute("cell_code", "T0001.D01.1.001").addAttribute("context_code", "c1").setText("999");
		Element xbrl = QDimToXBRL.parseXML(writeXBRL()).getRootElement();
		List<Element> attivo = facts(xbrl, "TotaleAttivo", "c1_i");
		assertEquals(1, attivo.size());
		assertEquals("150000", attivo.get(0).getText());

		// verso QDim: un secondo fact con lo stesso concetto e context è scartato
		Element second = attivo.get(0).createCopy();
		second.setText("999");
		xbrl.add(second);
		// Points the converter at the written instance so the appended copy becomes part of its
		// input.
		QDimToXBRL.XBRLInstanceDoc = xbrl.getDocument();
		Element qdim = DocumentHelper.parseText(QDimToXBRL.transformXBRLInstanceStr()).getRootElement();
		List<Element> qAttivo = (List) qdim.selectNodes("fact[@cell_code='T0001.D01.1.001' and @context_code='c1_d']");
		assertEquals(1, qAttivo.size());
		assertEquals("150000", qAttivo.get(0).getText());
	}

	@Test
	void searchReplaceReplacesEveryOccurrence() {
		assertEquals("a+b+c", QDimToXBRL.searchReplace("a-b-c", "-", "+"));
		assertEquals("abc", QDimToXBRL.searchReplace("abc", "-", "+"));
		// Called through a QDimToXBRLNS instance, the same replacement also covers a match at the
		// end of the string.
		assertEquals("a-b-", new QDimToXBRLNS().searchReplace("aXbX", "X", "-"));
	}
}

package it.galtelio.banx.teni.xbrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.SimpleNamespaceContext;

public class QDimToXBRL {
	public static Document mappingDoc;
	public static Document reportDoc;
	public static Document qDimDataDoc;
	public static Document XBRLInstanceDoc;
	public static HashMap<String, Element> mappingMap = new HashMap<String, Element>();
	public static HashMap<String, List> mappingNameMap = new HashMap<String, List>();
	public static HashMap<String, List> entryPointRoleMap = new HashMap<String, List>();
	public static HashMap<String, String> reportRoleMap = new HashMap<String, String>();
	
	public static void main(String[] args) {

		try {
						
			//Lettura del XML del mapping QDim
			String path = "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/QDim";
			mappingDoc = readXMLQDimFile(path, "mapping.xml");
			reportDoc = readXMLQDimFile(path, "report.xml");
			
			//Lettura del XML del file esportato da QDim
			String filePath = "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/istanze/QDataTest/xml/get_instance_data.xml";
			String instancePath = "D:/Quantrix/Modelli/XBRL/GAAP Italia/2009-01-29/istanze/QDataTest/xml/get_instance_data.xbrl";
			readXMLQDimDataFile(filePath);

			//Trasforma il Document QDimInstance nel nuovo Document XBRL e salva file
			transformXMLQDimData(instancePath);
		
		} catch (Exception e) {
			// Errors are only printed, so a failed step leaves no output file.
			e.printStackTrace();
		  }
	}
	//Trasforma l'istanza XBRL nel XML QDim: lo salva su file o, se il path è null, aggiorna qDimDataDoc
	public static void transformXBRLInstance(String QDimDataPath) {
		//Trasforma il Document QDimInstance nel nuovo Document XBRLInstance e salva file
		Document instance = DocumentHelper.createDocument();
		// Marks every generated document with the time it was generated.
		instance.addComment("Version " + getCurrentDate());
		Element root = instance.addElement("instance");
		Element instanceFacts = root.addElement("facts");
		
		//Set delle variabili globali della classe
		setMappingNameMap(mappingDoc);
		setEntryPointRoleMap(reportDoc);
		reportRoleMap();
		
		//Aggiunge i namespace
		HashSet<Namespace> nsSet = new HashSet<Namespace>();
		nsSet.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
		nsSet.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
		nsSet.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
		nsSet.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));

		//Root del XBRL finale
		Element XBRLRoot = XBRLInstanceDoc.getRootElement();
		//Aggiungi tutti i namespace trovati al new XBRLRoot
		List nsList = XBRLRoot.declaredNamespaces();
		Iterator nsIter = nsList.listIterator();
		while (nsIter.hasNext()) {
			Namespace curNS = (Namespace)nsIter.next();
			// dom4j compares namespaces by prefix and URI, so the four standard ones are not
			// declared twice.
			if (!nsSet.contains(curNS)) {
				root.add(curNS);				
			}
		}
		
		//Aggiorna il schemaRef
		String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");
		// Kept as an attribute of the QDim document and read back as schemaRef when converting to
		// XBRL.
		root.addAttribute("schemaRef", strSchemaRef);
		
		//Aggiorno l'unit
		String strUnit = XBRLRoot.element("unit").attributeValue("id");

		//Aggiorna i context
		//Lista di tutti i context dell'instance QDim
		HashMap<String, String> map = new HashMap<String, String>(); 
		map.put("i", "http://www.xbrl.org/2003/instance"); 
		XPath xpath = XBRLRoot.createXPath("i:context");
		xpath.setNamespaceContext(new SimpleNamespaceContext(map));
		XPath xpath2 = XBRLRoot.createXPath("i:period/i:endDate");
		xpath2.setNamespaceContext(new SimpleNamespaceContext(map));
		// Contexts are selected sorted by their period/endDate, so the id_prev and id_next links
		// built below follow date order rather than document order.
		List cntxList = xpath.selectNodes(XBRLRoot, xpath2);
		ListIterator cntxIter = cntxList.listIterator();
		String cntxPrev = null;
		//Struttura dati contenenti la relazione tra context d (duration) ed i (instant)
		//Vettore di [contextBase, contextBasePrev, contextBaseNext] 
		HashMap<String, String[]> xbrl_QDim_context = new HashMap<String, String[]>();
		while (cntxIter.hasNext()){
			Element curCntx = (Element)cntxIter.next();
			//Se in period il campo instant è null -> period durata
			Element cntx;
			// Only duration contexts become output contexts. Instant contexts are reached only
			// through the shared array of the duration with the same end date.
			if (curCntx.element("period").element("instant") == null) {
				cntx = root.addElement("context");
				//ID
				String id = curCntx.attributeValue("id");
				cntx.addAttribute("id", id);
				String endDate = curCntx.element("period").elementText("endDate");
				String[] cntxArr = new String[3];
				cntxArr[0] = id;
				xbrl_QDim_context.put(id, cntxArr);
				//Cerco tutti i context che hanno end date uguale per trovare quello instant
				Iterator tempCntxIter = cntxList.listIterator();
				while (tempCntxIter.hasNext()) {
					Element tempCntx = (Element)tempCntxIter.next();
					if (tempCntx.element("period").element("instant") != null) {
						if (tempCntx.element("period").elementText("instant").equalsIgnoreCase(endDate)) {
							// Each instant context whose instant equals this duration's endDate
							// shares the same array, so setting [1] or [2] through one id is seen
							// through all of them. For example, a duration ending on day X and an
							// instant on day X both resolve to [0] = the duration id.
							xbrl_QDim_context.put(tempCntx.attributeValue("id"), cntxArr);
						}
					}
				}
				//Quando trovo il id_prev del context precedente vedo se aggiungerlo
				if (cntxPrev != null) {
					// This is the same array as cntxArr, so the instant aliases also get the
					// previous id.
					xbrl_QDim_context.get(id)[1] = cntxPrev;
					cntx.addAttribute("id_prev", cntxPrev);
				}
				cntxPrev = id;
				//Aggiungo entity
				Element entity = cntx.addElement("entity");
				entity.addAttribute("scheme", curCntx.element("entity").element("identifier").attributeValue("scheme"));
				entity.setText(curCntx.element("entity").elementText("identifier"));
				//Aggiungo period
				Element periodInst = curCntx.element("period");
				Element period = cntx.addElement("period");
				period.addElement("startDate").addText(periodInst.elementText("startDate"));
				period.addElement("endDate").addText(periodInst.elementText("endDate"));
				//Aggiungi unit
				cntx.addElement("unit").setText(strUnit);
				//Aggiungo scenario
				cntx.addElement("scenario").addText(curCntx.element("scenario").selectSingleNode("*").getText());
			}
		}
		//Aggiungo l'id_next al corrispondente id per la mappa xbrl_QDim_context[2]
		List qDimCntxList = root.elements("context");
		ListIterator qDimCntx = qDimCntxList.listIterator();
		while (qDimCntx.hasNext()) {
			Element curCntx = (Element)qDimCntx.next();
			String id = curCntx.attributeValue("id");
			// The last context has no successor, so its [2] stays null. Further down, that null
			// drops its periodStartLabel facts.
			if (qDimCntx.nextIndex()<qDimCntxList.size()) {
				Element nextEl = (Element) qDimCntxList.get(qDimCntx.nextIndex());
				xbrl_QDim_context.get(id)[2] = nextEl.attributeValue("id");
			}
		}
		
		//Aggiungi facts report.xml
		setQDimDataFactList(XBRLRoot, instanceFacts, strSchemaRef, xbrl_QDim_context);
		
		//Tolgo prima i facts e poi i tuple per disporli correttamente nel XBRL
		List l = instanceFacts.selectNodes("fact", "@cell_code");
		Iterator it1 = l.listIterator();
		while (it1.hasNext()) {
			Element f = (Element)it1.next();
			root.add(f.detach());
		}
		
		// The tuple list must be taken before instanceFacts is removed from root.
		List lT = instanceFacts.selectNodes("tuple");
		root.remove(instanceFacts);
		Iterator itT = lT.listIterator();
		while (itT.hasNext()) {
			Element f = (Element)itT.next();
			root.add(f.detach());
		}
		
		// With a null path nothing is written, and the result replaces qDimDataDoc.
		if (QDimDataPath == null) {
			//Aggiorno il Document QDimData
			qDimDataDoc = instance;
		} else {
			//Salva il XML nel file XBRL di QDim
			saveXMLFile(instance, QDimDataPath);
		}
	}
	
	//Restituisce la stringa di output con l'instance XBRL
	public static String transformXBRLInstanceStr() {
		transformXBRLInstance(null);
		// After this call qDimDataDoc holds the produced document, not the QDim data that was
		// read.
		return qDimDataDoc.asXML();
	}
	
	//Aggiunge la lista di facts ed i tuples al XML
	private static void setQDimDataFactList(Element QDimRoot, Element xbrlRoot, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context) {
		HashSet<String> dupliSet = new HashSet<String>();
		Iterator factIter = QDimRoot.elementIterator();
		HashMap<String, Integer> tupPosMap = new HashMap<String, Integer>();
		while (factIter.hasNext()) {
			Element fact = (Element)factIter.next();
			
			//Se fact è un fact semplice
			if (fact.attribute("contextRef")!=null) {
				setQDimDataFact(fact, xbrlRoot, dupliSet, strSchemaRef, xbrl_QDim_context);
			} else {
				//Se fact è un insieme di facts (tuple)
				Iterator factTupleIter = fact.elementIterator();
				//Creo il tuple e lo cancello se non contiene facts con contextRef al suo interno
				Element tupleElement = xbrlRoot.addElement("tuple");
				boolean addTuple = false;
				//Cerco il tuple nel mapping
				if (mappingNameMap.get(fact.getName()) != null) {
					// The tuple code comes from the first mapping cell with this element name.
					String tupleCode = ((Element)mappingNameMap.get(fact.getName()).get(0)).attributeValue("code");
					if (tupPosMap.get(tupleCode) != null) {
						tupPosMap.put(tupleCode, tupPosMap.get(tupleCode)+1);
					} else {
						tupPosMap.put(tupleCode, 1);
					}
					//Calcolo e setto il code del tuple con _N1,_N2 etc
					tupleElement.addAttribute("code", tupleCode+"_N"+tupPosMap.get(tupleCode));
					while (factTupleIter.hasNext()) {
						Element factTuple = (Element)factTupleIter.next();
						if (factTuple.attribute("contextRef")!=null) {
							// A null duplicate set turns off duplicate filtering, since the same
							// cell repeats in every tuple instance.
							setQDimDataFact(factTuple, tupleElement, null, strSchemaRef, xbrl_QDim_context);
							addTuple = true;
						}
					}		
				}
				if (addTuple == false) {
					xbrlRoot.remove(tupleElement);
				}
			}
		}
	}

	//Crea struttura HashMap<report_code, role>
	private static void reportRoleMap() {
		List l = reportDoc.selectNodes("//report");
		Iterator iter = l.listIterator();
		while (iter.hasNext()) {
			Element r = (Element)iter.next();
			reportRoleMap.put(r.attributeValue("code"), r.attributeValue("role"));
		}
	}
	
	//report viene confrontato con strSchemaRef cerando se il ruolo di quel report
	//è valido per il driver GAAP in cui si sta esportando (dalle importazioni nel file xbrl)
	private static boolean testReportRole(String reportCode, String strSchemaRef) {
		String role = reportRoleMap.get(reportCode);
		// strSchemaRef must match a schema name read from report.xml, or get returns null and
		// contains throws.
		return entryPointRoleMap.get(strSchemaRef).contains(role);
	}
	
	//Aggiunge nel root un fact per ogni cell mappata con lo stesso name del fact XBRL
	private static void setQDimDataFact(Element xbrlFact, Element root, HashSet<String> dupliSet, String strSchemaRef, HashMap<String, String[]> xbrl_QDim_context) {
		String name = xbrlFact.getName();
		List elem = mappingNameMap.get(name);
		// Facts with no mapping cell, or in an instant context that no duration context ends on,
		// are not written.
		if (elem == null || xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef")) == null) {
			return;
		}
		Iterator iter = elem.listIterator();
		while (iter.hasNext()) {
			Element cell = (Element)iter.next();
			String report = cell.getParent().attributeValue("code");
			//Se il fact fa parte del report associato al ruolo del driver validato
			if (testReportRole(report, strSchemaRef)) {
				boolean addElement;
				String cell_code = cell.attributeValue("code");
				// [0] is always the duration context id, even when the fact refers to an instant
				// context.
				String context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[0];
				String pref_label = cell.attributeValue("preferredLabel");
				// An opening balance reported at the end of one period belongs to the following
				// context, so it is written against [2] instead of [0].
				if ((pref_label != null) && (pref_label.equalsIgnoreCase("periodStartLabel"))) {
					//Setto il context successivo per questo tipo di item
					//xbrl_QDim_context[2] è il context successivo
					if (xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2] != null) {
						context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2];
						addElement = true;
					} else {
						addElement = false;
					}
				} else {
					addElement = true;
				}
				//Solo se non voglio elementi doppi (fuori dai tuple)
				if (dupliSet!=null && addElement) {
					// Outside tuples, the first fact for a given cell and context wins and later
					// ones are skipped.
					if (dupliSet.add(cell_code+context_code)) {
						addElement = true;
					} else {
						addElement = false;
					}
				}
				//Inserisce il fact nell'instance se passano i precedenti test
				if (addElement) {
					Element fact = root.addElement("fact");
					fact.addAttribute("report_code", report);
					fact.addAttribute("cell_code", cell_code);
					fact.addAttribute("context_code", context_code);
					fact.setText(xbrlFact.getText());
				}
			}				
		}
	}
	
	//Transforma da Document QDimData a XBRL ed aggiorna Document XBRL
	public static void transformXMLQDimData(String instancePath) {

		//Trasforma il Document QDimInstance nel nuovo Document XBRLInstance e salva file
		Document instance = DocumentHelper.createDocument();
		instance.addComment("Version " + getCurrentDate());
		Element root = instance.addElement("xbrl");
		
		//Aggiunge i namespace
		root.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
		root.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
		root.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
		root.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));

		//Root del QDim
		Element QDimRoot = qDimDataDoc.getRootElement();
		
		//Aggiungi tutti i namespace trovati nel QDimRoot al nuovo root XBRL
		List nsList = QDimRoot.declaredNamespaces();
		Iterator nsIter = nsList.listIterator();
		while (nsIter.hasNext()) {
			Namespace curNS = (Namespace)nsIter.next();
			root.add(curNS);
		}
		
		//Aggiungi il schemaRef trovato da Document QDimData nel XBRL
		String strSchemaRef = QDimRoot.attributeValue("schemaRef");
		Element schemaRef = root.addElement("link:schemaRef");
		schemaRef.addAttribute("xlink:type", "simple");
		schemaRef.addAttribute("xlink:arcrole", "http://www.w3.org/1999/xlink/properties/linkbase");
		schemaRef.addAttribute("xlink:href", strSchemaRef);

		
		//Aggiungi tutti i context di QDim al XBRL
		List cntxList = QDimRoot.elements("context");
		HashMap<String, String> cntxMap = new HashMap<String, String>();
		Iterator cntxIter = cntxList.listIterator();
		while (cntxIter.hasNext()) {
			Element curCntx = (Element)cntxIter.next();
			cntxMap.put(curCntx.attributeValue("id"), curCntx.attributeValue("id_prev"));
			// Each QDim context gives two XBRL contexts, an instant and a duration, sharing entity
			// and scenario.
			Element curInstCntxI = root.addElement("context", "http://www.xbrl.org/2003/instance");
			//"_d" per period di tipo duration e "_i" per period di tipo instant
			Element curInstCntxD = root.addElement("context", "http://www.xbrl.org/2003/instance");
			
			//Aggiungi id dal context del QDim al XBRL
			curInstCntxI.addAttribute("id", getContextId(curCntx.attributeValue("id"),"i"));
			//Aggiungi entity dal context del QDim al XBRL instant
			Element entityInst = curInstCntxI.addElement("entity");
			Element identifierInst = entityInst.addElement("identifier");
			identifierInst.addAttribute("scheme", curCntx.element("entity").attributeValue("scheme"));
			identifierInst.addText(curCntx.element("entity").getText());
			//Aggiungi entity dal context del QDim al XBRL duration
			curInstCntxD.addAttribute("id", getContextId(curCntx.attributeValue("id"),"d"));
			// A copy is needed because an element can belong to only one parent.
			curInstCntxD.add(entityInst.createCopy());
			//Aggiungi period dal context del QDim al XBRL
			Element periodD = curInstCntxD.addElement("period");
			Element periodI = curInstCntxI.addElement("period");
			periodD.addElement("startDate").setText(curCntx.element("period").elementText("startDate"));
			periodD.addElement("endDate").setText(curCntx.element("period").elementText("endDate"));
			//Per periodI uso endDate come instant
			periodI.addElement("instant").setText(curCntx.element("period").elementText("endDate"));			
			//Aggiungi scenario dal context del QDim al XBRL duration
			Element scenario = curInstCntxD.addElement("scenario");
			Element scen = scenario.addElement("itcc-ci:scen");
			scen.setText(curCntx.elementText("scenario"));
			//Clono scenario e lo aggiungo a contextI
			curInstCntxI.add(scenario.createCopy());
		}
		
		//Aggiungi unit
		String strUnit = QDimRoot.element("context").elementText("unit");
		Element unit =  root.addElement("unit", "http://www.xbrl.org/2003/instance");
		unit.addAttribute("id", strUnit);
		// The measure is the unit id with the iso4217 prefix, for example "EUR" gives
		// "iso4217:EUR".
		unit.addElement("measure").setText("iso4217:"+strUnit);//http://www.xbrl.org/2003/iso4217

		//Aggiungi all'istanza tutti i facts dal QDim al XBRL
		//Precedentemente creo la mappa per mappare code con element dal mapping doc
		setMappingMap(mappingDoc);
		List factList = QDimRoot.elements("fact");
		// Top-level facts are checked for duplicates, tuple children are not (see the call below).
		setXBRLFactList(factList, root, cntxMap, strUnit, true);

		//Aggiungi alla istanza i tuples
		List tupleList = QDimRoot.elements("tuple");
		Iterator tupleIter = tupleList.listIterator();
		while (tupleIter.hasNext()) {
			Element tuple = (Element)tupleIter.next();
			//code trovato sul doc QDim
			String codeTuple = tuple.attributeValue("code").split("_")[0];
			//cell relativa al codeTuple trovata sul mapping.xml
			Element cellTuple = mappingMap.get(codeTuple);
			//Crea l'oggetto tupla su XBRL
			Element tupleInst = root.addElement(cellTuple.attributeValue("prefix")+":"+cellTuple.attributeValue("name"));
			
			//Lista di facts del tuple
			List factTupleList = tuple.elements("fact");
			setXBRLFactList(factTupleList, tupleInst, cntxMap, strUnit, false);
			
		}
		
		//Salva il XML nel file XBRL di QDim
		saveXMLFile(instance, instancePath);		
	}
	
	//Restituisce il context_id con il suffisso "_" + periodType, sostituendo un eventuale "_d" o "_i" finale
	private static String getContextId(String context_id, String periodType) {
		// "c1_d" with "i" gives "c1_i", and "c1" with "d" gives "c1_d".
		if (context_id.endsWith("_d") || context_id.endsWith("_i")) {
			return context_id.substring(0, context_id.length()-2)+"_"+periodType;
		} else {
			return context_id+"_"+periodType;
		}
	}

	//Aggiunge la lista di facts al XML
	private static void setXBRLFactList(List factList, Element root, HashMap<String, String> cntxMap, String strUnit, boolean checkDupli) {
		HashSet<String> dupliSet = new HashSet<String>();
		Iterator factIter = factList.listIterator();
		while (factIter.hasNext()) {
			Element curFact = (Element)factIter.next();
			String code = curFact.attributeValue("cell_code");
			Element cell = mappingMap.get(code);
			String curContext;
			//controllo del pref label per scegliere il corretto context
			if ((cell.attributeValue("preferredLabel") != null) && (cell.attributeValue("preferredLabel").equalsIgnoreCase("periodStartLabel"))) {
				//Recupero il context del base_prev per questo tipo di item
				curContext = cntxMap.get(curFact.attributeValue("context_code"));
			} else {
				curContext = curFact.attributeValue("context_code");
			}
			boolean addFact;
			//controllo parametro checkDupli
			if (checkDupli) {
				// The key is concept plus context, so the same concept is written only once per
				// context.
				String id_fact = cell.attributeValue("prefix")+cell.attributeValue("name")+curContext;
				if (dupliSet.add(id_fact)) {
					addFact = true;
				} else {
					addFact = false;
				}
			} else {
				addFact = true;
			}
			//aggiungo il fact solo se addFact=true
			if (addFact) {
				Element fact =  root.addElement(cell.attributeValue("prefix")+":"+cell.attributeValue("name"));
				String factCntx;
				// Every cell must have periodType. "instant" picks the _i context, anything else
				// the _d one.
				if (cell.attributeValue("periodType").equalsIgnoreCase("instant")) {
					factCntx = getContextId(curContext, "i");
				} else {
					factCntx = getContextId(curContext, "d");
				}
				fact.addAttribute("contextRef", factCntx);
				// Non-string items get a unit reference and decimals="0".
				if (!cell.attributeValue("type").equalsIgnoreCase("string")) {
					fact.addAttribute("unitRef", strUnit);
					fact.addAttribute("decimals", "0");
				}
				fact.addText(curFact.getText());
			}			
		}
	}
	
	//Set della HashMap
	public static void setMappingMap(Document doc) {
		List reportList = doc.getRootElement().elements("report");
		Iterator reportIter = reportList.listIterator();
		while (reportIter.hasNext()) {
			Element report = (Element)reportIter.next();
			List cellList = report.elements("cell");
			Iterator iter = cellList.listIterator();
			while (iter.hasNext()) {
				Element curCell = (Element)iter.next();
				String code = curCell.attributeValue("code");
				// A later cell with the same code replaces an earlier one.
				mappingMap.put(code, curCell);
			}
		}
	}
	//Set delle struttura dati entryPointRoleMap
	//HashMap<"LU5.xsd", ListRole[...]>
	public static void setEntryPointRoleMap(Document doc) {
		// Only the first file element of report.xml is read.
		List entryPointList = doc.getRootElement().element("file").elements("schema");
		Iterator entryPointIter = entryPointList.listIterator();
		while (entryPointIter.hasNext()) {
			Element entryPoint = (Element)entryPointIter.next();
			List roleList = entryPoint.elements("role");
			Iterator roleIter = roleList.listIterator();
			List l = new ArrayList();
			// The list is put in the map before it is filled. The map keeps the same list, so the
			// roles added below show up through it.
			entryPointRoleMap.put(entryPoint.attributeValue("name"), l);
			while (roleIter.hasNext()) {
				Element role = (Element)roleIter.next();
				l.add(role.getText());
			}
		}
	}
	
	//Set della HashMap con tutti gli element con lo stesso name
	public static void setMappingNameMap(Document doc) {
		mappingNameMap.clear();
		List reportList = doc.getRootElement().elements("report");
		Iterator reportIter = reportList.listIterator();
		while (reportIter.hasNext()) {
			Element report = (Element)reportIter.next();
			List cellList = report.elements("cell");
			Iterator iter = cellList.listIterator();
			while (iter.hasNext()) {
				Element curCell = (Element)iter.next();
				String name = curCell.attributeValue("name");
				//Aggiungo l'element o creo la lista con il primo di questo tipo trovato
				if (mappingNameMap.get(name) != null) {
					mappingNameMap.get(name).add(curCell);
				} else {
					List cellListName = new ArrayList();
					cellListName.add(curCell);
					mappingNameMap.put(name, cellListName);
				}			
			}
		}
	}
	
	//Legge il file XML da path e filename e restituisce un Document
	public static Document readXMLQDimFile(String path, String filename) throws Exception {
		return parseXML(path+File.separator+filename);
	}
	
	public static void readXMLQDimDataFile(String filePath) throws Exception {
		qDimDataDoc = parseXML(filePath);
	}
	
	public static void readXBRLInstanceFile(String filePath) throws Exception {
		XBRLInstanceDoc = parseXML(filePath);
	}
	
	public void readXmlDocStr(Document xmlDoc, String strDoc) throws Exception {
			xmlDoc.setContent(DocumentHelper.parseText(strDoc).content());
	}
	
	public Document readXmlDocStr(String strDoc) throws Exception {
			return DocumentHelper.parseText(strDoc);
	}
	
	
	protected static Document parseXML(String xmlFilePath)
        throws Exception {
		File xmlFile = new File(xmlFilePath);
		SAXReader reader = new SAXReader();
		//Nessuna risoluzione di entità o DTD esterne
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(xmlFile);
    }
	
	protected static void saveXMLFile(String strDoc, String path) {
		try {
			// The text is parsed again so it is written with the same formatting as the Document
			// overload.
			Document document = DocumentHelper.parseText(strDoc);
			
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			
			// The writer encodes in UTF-8 to match the encoding declared by the output format.
			XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
			try {
				writer.write(document);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static void saveXMLFile(Document document, String path) {
		try {

			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			
			XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
			try {
				writer.write(document);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Funzione che sostituisce una subStringa all'interno di un'altra stringa
	public static String searchReplace(String inString, String find, String replace) {
		// Null arguments or an empty input return inString unchanged.
		if (inString == null || find == null || replace == null) { return inString;
		}
		if (inString.length() == 0) { return inString; }
		int i = inString.indexOf(find);
		if (i == -1) return inString;
		// Recurses once per occurrence, for example "a-b-c" with "-" replaced by "+" gives
		// "a+b+c".
		return inString.substring(0, i) + replace + searchReplace(inString.substring(i+find.length()),find,replace);
	}
	
	//Ritorna la data di oggi (export)
	public static String getCurrentDate() {
	    //Defines a Calendar Object
	    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	    // 24-hour clock in the default time zone, used as the version comment of each generated
	    // document.
	    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	    //Set the time zone to system default
	    sdf.setTimeZone(TimeZone.getDefault());
	    return sdf.format(cal.getTime());
	}
}

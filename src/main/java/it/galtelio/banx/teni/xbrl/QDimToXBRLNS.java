/*
 * Converts between an XBRL instance and a flat "QDimData" XML layout, both held as dom4j
 * documents, guided by a mapping document of report cells and a report document of entry-point
 * roles. transformXBRLInstance reads XBRLInstanceDoc. It renumbers duration contexts as c0, c1 and
 * so on, and links each one to its previous-period context. It then turns items and tuples into
 * fact and tuple elements keyed by cell code, and keeps the footnotes of the reports in psSet.
 * transformXMLQDimData goes the other way from qDimDataDoc: it splits each context into an instant
 * and a duration context and rebuilds items, tuples, units and a footnote link. The document
 * fields must be set, by the read methods or directly, before either transform runs, and results
 * go to qDimDataDoc or XBRLInstanceDoc, or to a file when a path is given.
 */
package it.galtelio.banx.teni.xbrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.NodeComparator;
import org.jaxen.SimpleNamespaceContext;

/**
 * Instances keep state between calls: the lookup maps are filled by the set methods and by the
 * transforms, and only mappingNameMap is cleared before it is refilled, so entries from an earlier
 * run stay in the other maps.
 */
public class QDimToXBRLNS {

    /**
     * Root holds report elements whose cell children carry the code, name, def_code, prefix,
     * periodType, type and preferredLabel attributes read by both transform directions.
     */
    public Document mappingDoc;
    /**
     * Holds report elements with code and role attributes, plus a file element whose schema
     * children list the role texts allowed for each entry point name.
     */
    public Document reportDoc;
    public Document dimensionDoc;
    /**
     * Output of transformXBRLInstance when no path is given, and the input read by
     * transformXMLQDimData.
     */
    public Document qDimDataDoc;
    /**
     * Input read by transformXBRLInstance, and the output of transformXMLQDimData when no path is
     * given.
     */
    public Document XBRLInstanceDoc;
    
    public HashMap<String, String> dimensionMap = new HashMap<String, String>();
    /**
     * Cell code to mapping cell, filled by setMappingMap just before the XBRL facts are built; a
     * later cell with the same code replaces an earlier one.
     */
    public HashMap<String, Element> mappingMap = new HashMap<String, Element>();
    /**
     * XBRL element name to every mapping cell with that name, across all reports in document
     * order, so one XBRL fact can produce several QDim facts, one per cell.
     */
    public HashMap<String, List> mappingNameMap = new HashMap<String, List>();
    /**
     * Schema file name to its role texts; testReportRole looks up the schemaRef file name here, so
     * every schemaRef met in an instance needs an entry.
     */
    public HashMap<String, List> entryPointRoleMap = new HashMap<String, List>();
    /**
     * Report code to role, read by testReportRole to decide whether a cell's report belongs to the
     * current entry point.
     */
    public HashMap<String, String> reportRoleMap = new HashMap<String, String>();
    /**
     * Keyed by the String[] {cell code, value} of the first fact seen for a concept and context.
     * Arrays hash by identity, so only that same array instance, taken from the local dupliMap,
     * finds the entry. Each value lists the later {cell code, value} pairs whose value differed.
     */
    public HashMap<String [], List<String []>> dupliErrorMap = new HashMap<String [], List<String []>>();
    
    public String instanceTaxoDate;
    /**
     * Receives the text of transformErrorsSB at the end of transformXBRLInstance, only when it is
     * non-empty, with one "name (text)" line per XBRL element that failed.
     */
    public String transformErrors = new String();
 
    /**
     * Report codes whose facts keep their XBRL id and footnote label, and whose footnotes survive
     * into the output; filled at the start of transformXBRLInstance.
     */
    private HashSet<String> psSet = new HashSet<String>();
    
    private StringBuilder transformErrorsSB = new StringBuilder();
    
    /**
     * Both dates are matched as substrings of the schemaRef file name to pick which per-taxonomy
     * def overrides apply.
     */
    private static String taxo_2015 = "2015-12-14";
    private static String taxo_2016 = "2016-11-14";
    
    private static Logger logger = Logger.getLogger(QDimToXBRLNS.class.getName());

    /**
     * Requires mappingDoc, reportDoc and XBRLInstanceDoc. With a null QDimDataPath the result is
     * kept in qDimDataDoc; otherwise it is written to that file and qDimDataDoc is left unchanged.
     */
    public void transformXBRLInstance(String QDimDataPath) {

    	// report personalizzati
    	psSet.add("T0000");
    	// psSet is a HashSet, so adding the same codes again on a repeated call leaves it
    	// unchanged.
    	psSet.add("T0001");
    	psSet.add("T0002");
    	psSet.add("T0003");
    	psSet.add("T0004");
    	psSet.add("T0005");
    	psSet.add("T0006");
    	psSet.add("T0007");
    	psSet.add("T0008");
    	psSet.add("T0009");
    	psSet.add("T0010");
    	psSet.add("T0011");
    	psSet.add("T0012");
    	
        logger.fine("Trasformo da XBRL Instance a QDimData");

        Document instance = DocumentHelper.createDocument();

        instance.addComment("Version " + getCurrentDate());

        // Contexts are added straight under root, while facts and footnotes are first gathered in
        // temporary children and moved up later; this gives the final order contexts, facts,
        // tuples, footnotes.
        Element root = instance.addElement("instance");
        Element instanceFacts = root.addElement("facts");
        Element footnoteList = root.addElement("footnotes"); 
        
        // footMap maps fact id to its footnote label string and is filled from the footnote links;
        // footCode maps fact id to {report code, cell code} and is filled while facts are written.
        // Both are joined when the footnotes are emitted.
        HashMap footMap = new HashMap();
        HashMap<String,String []> footCode = new HashMap<String,String []>();
        
        logger.fine("Leggo i file 'report' e 'mapping'");
        // These three lookups must be built before any fact is processed, since setQDimDataFact
        // relies on mappingNameMap, entryPointRoleMap and reportRoleMap.
        setMappingNameMap(mappingDoc);
        setEntryPointRoleMap(reportDoc);
        reportRoleMap();
        
        // aggiungo i namespace
        logger.fine("Setto i namespace di default");
        // Namespaces equal to one of these defaults are not copied. Every other namespace declared
        // on the XBRL root, such as taxonomy prefixes, is copied to the QDim root so that
        // transformXMLQDimData can declare it again.
        HashSet<Namespace> nsSet = new HashSet<Namespace>();
        nsSet.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
        nsSet.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
        nsSet.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
        nsSet.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));
        nsSet.add(new Namespace("xbrli", "http://www.xbrl.org/2003/instance"));
        
        logger.fine("Aggiungo i namespace definiti nel file");
        Element XBRLRoot = XBRLInstanceDoc.getRootElement();
        List nsList = XBRLRoot.declaredNamespaces();
        Iterator nsIter = nsList.listIterator();
        while (nsIter.hasNext()) {
            Namespace curNS = (Namespace) nsIter.next();
            if (!nsSet.contains(curNS))
                 root.add(curNS);
        }
        
        // aggiungiamo schemaRef
        logger.fine("Aggiungo l'elemento schemaRef");
        // Only the file name of the schema reference is kept, so "a/b/file.xsd" becomes
        // "file.xsd". The same string is written as the schemaRef attribute and used as the key
        // for entryPointRoleMap and for the taxonomy tests.
        String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");
        int lastSlashPos = strSchemaRef.lastIndexOf("/");
        if (lastSlashPos > 0)
            strSchemaRef = strSchemaRef.substring(lastSlashPos+1);
       	root.addAttribute("schemaRef",strSchemaRef);
         
        // aggiungiamo l'unità
        String strUnit = XBRLRoot.element("unit").attributeValue("id");
         
        // elabora contesti
        logger.fine("Elaboro i contesti");
        // Contexts are selected through a prefix bound to the XBRL instance namespace. Passing the
        // second XPath as the sort expression orders them by their endDate text, so durations are
        // numbered c0, c1 and so on in endDate order.
        HashMap map = new HashMap();
        map.put("i", "http://www.xbrl.org/2003/instance");
        XPath xpath = XBRLRoot.createXPath("i:context");
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        XPath xpath2 = XBRLRoot.createXPath("i:period/i:endDate");
        xpath2.setNamespaceContext(new SimpleNamespaceContext(map));
        List cntxList = xpath.selectNodes(XBRLRoot, xpath2);
        ListIterator cntxIter = cntxList.listIterator();
        
        // Maps each XBRL context id to an array {own QDim id, previous QDim id, next QDim id}.
        // Instant contexts share the array of the duration that ends on their date, so a link
        // stored through one key is visible through all of them.
        HashMap <String, String []> xbrl_QDim_context = new HashMap <String, String []> ();
        
        int pos = 0;
        // Holds every XBRL context, duration or instant, so comparing sizes afterwards reveals the
        // contexts left without a QDim context.
        HashMap<String,Element> cntx_id_map = new HashMap<String,Element> ();
        
        String cntxPrev = null;
         
        while (cntxIter.hasNext()) {
         	Element curCntx = (Element) cntxIter.next();         	
         	String curCntx_id = curCntx.attributeValue("id");
         	
         	cntx_id_map.put(curCntx_id, curCntx);          
            
            // Only duration contexts create a QDim context. For example, a duration from
            // 2016-01-01 to 2016-12-31 becomes c0, and an instant dated 2016-12-31 is mapped to
            // the same array, so facts of both land in c0. The date match compares the full text,
            // ignoring case.
            if (curCntx.element("period").element("instant") == null) {
            	Element cntx = root.addElement("context");
            	
            	String new_id = "c" + pos;
            	pos++;
            	cntx.addAttribute("id", new_id);
            	
            	String endDate = curCntx.element("period").elementText("endDate");
            	String [] cntxArr = new String [3];
            	cntxArr [0] = new_id;
            	xbrl_QDim_context.put(curCntx_id, cntxArr);
            	
            	Iterator tempCntxIter = cntxList.listIterator();
                while (tempCntxIter.hasNext()) {           	
                	Element tempCntx = (Element) tempCntxIter.next();
                	if  (tempCntx.element("period").element("instant") != null && tempCntx.element("period").elementText("instant").equalsIgnoreCase(endDate)) {
                		xbrl_QDim_context.put(tempCntx.attributeValue("id"), cntxArr);
                	}
                }
                
                // getContext fills entity, period, unit and scenario from the XBRL context; if
                // that context lacks an expected element, it logs the error and returns null.
                cntx = getContext(curCntx, cntx, strUnit);
            }
        }
        
        // Every key in xbrl_QDim_context is also in cntx_id_map, so a smaller size means some
        // instants had no duration ending on their date.
        if (xbrl_QDim_context.keySet().size() == cntx_id_map.keySet().size())
            logger.fine("Tutti i contesti sono stati trasformati");
        else {
        	logger.info("Alcuni contesti non sono stati trasformati: aggiungo i contesti mancanti");
        	for(Iterator iter = cntx_id_map.keySet().iterator(); iter.hasNext();) {           	
            	String cntx_id = (String) iter.next();
            	if (!xbrl_QDim_context.keySet().contains(cntx_id)) {                		                		
            		logger.info("Il contesto con id='" + cntx_id + "' non ha un corrispondente context di tipo 'duration'");
            		logger.info("Aggiungo il contesto mancante (di tipo duration, con startDate = endDate - 1 anno )");            		
            		            		
            		// Each leftover instant gets its own context, with numbering continuing from
            		// the durations, and getContext gives it a startDate one year before the
            		// instant. Each one gets a separate array, so two leftover instants with the
            		// same date produce two contexts.
            		Element cntx = root.addElement("context");
                	
                	String new_id = "c" + pos;
                	pos++;
                	cntx.addAttribute("id", new_id);
                	
                	String [] cntxArr = new String [3];
                	cntxArr [0] = new_id;
                	xbrl_QDim_context.put(cntx_id, cntxArr);
                	
                	cntx = getContext(cntx_id_map.get(cntx_id), cntx, strUnit);
            	}
            }
        	
        }
        
        // Second pass, linking periods: another QDim context becomes this one's previous context
        // when isContextPrev finds that it ends on this one's startDate or the day before, and
        // entity and scenario compare equal. Example: c1 starting 2016-01-01 and c0 ending
        // 2015-12-31 give c1 id_prev="c0", and c0's array gets "c1" as next.
        List qDimCntxList = root.elements("context");
        ListIterator qDimCntx = qDimCntxList.listIterator();

        while (qDimCntx.hasNext()) {
        	Element curCntx = (Element) qDimCntx.next();
            String id = curCntx.attributeValue("id");
            String startDate = curCntx.element("period").elementText("startDate");

            ListIterator currQDimCntx = qDimCntxList.listIterator();
            while(currQDimCntx.hasNext()) {
            	Element cur_temp_cntx = (Element) currQDimCntx.next();
            	if (isContextPrev(startDate, cur_temp_cntx)) {
            		Node node1 = curCntx.element("entity");            	
            		Node node2 = cur_temp_cntx.element("entity");
            		Node node3 = curCntx.element("scenario");            	
            		Node node4 = cur_temp_cntx.element("scenario");

            		// Scenarios must both be absent or both be present and equal; a context with a
            		// scenario is never linked to one without.
            		boolean testEqual = false;
            		NodeComparator comparator = new NodeComparator();	            		
            		if (comparator.compare(node1, node2) == 0) {      			
            			if (node3 != null && node4 != null) {      				
            				if (comparator.compare(node3 , node4) == 0)
            					testEqual = true;
	            		}
            			else
	            			if (node3 == null && node4 == null)
	            				testEqual = true;       	        		
            		}
            				            			
            		if (testEqual) {		           
        	            // When several candidates match, each overwrites cntxPrev and id_prev, so
        	            // the last match in document order wins.
        	            cntxPrev = cur_temp_cntx.attributeValue("id"); 
        	            
        	            logger.fine("context_id = " + id + " -> context_id_prev = " + cntxPrev);
        	            
        	            // All keys are scanned because several XBRL ids may share one array;
        	            // updating it through each key writes the same values again.
        	            for(Iterator it1 = xbrl_QDim_context.keySet().iterator(); it1.hasNext();) {
        	            	String c = (String) it1.next();
        	            	if (xbrl_QDim_context.get(c)[0].equals(id)) {
        	            		xbrl_QDim_context.get(c) [1] = cntxPrev;
        	            		curCntx.addAttribute("id_prev", cntxPrev);
        	            	}
        	            }
        	            
        	            for(Iterator it2 = xbrl_QDim_context.keySet().iterator(); it2.hasNext();) {
        	            	String c = (String) it2.next();
        	            	if (xbrl_QDim_context.get(c)[0] != null && xbrl_QDim_context.get(c)[0].equals(cntxPrev)) {
        	            		xbrl_QDim_context.get(c) [2] = id;
        	            		logger.fine("context_id = " + cntxPrev + " -> context_id_next = " + id);
        	            	}
        	            }
            		}
            	}
            }
		}              
        // fase 1.5, footnote
        logger.fine("Footnote");
        // Footnotes are read before facts because setQDimDataFact copies labels from footMap onto
        // the facts it writes.
        setQDimDataFootnoteList(XBRLRoot, footnoteList, footMap);
            
        // fase 2, item
        logger.fine("Aggiungo gli elementi di tipo 'item'");
        setQDimDataFactList(XBRLRoot, instanceFacts, strSchemaRef, xbrl_QDim_context, footMap, footCode);
        
        if (transformErrorsSB.length() > 0)
            transformErrors = transformErrorsSB.toString();
      
        // The "@cell_code" sort expression returns the facts ordered by cell_code text; detaching
        // them and re-adding them to root moves them, in that order, after the contexts.
        List l = instanceFacts.selectNodes("fact", "@cell_code");
        Iterator it1 = l.listIterator();
        while (it1.hasNext()) {
            Element f = (Element) it1.next();
            root.add(f.detach());
        }
        
        // fase 3, tuple
        logger.fine("Aggiungo gli elementi di tipo 'tuple'");
        // Tuples are collected before instanceFacts is removed, then moved to root after the
        // facts, keeping their original order.
        List lT = instanceFacts.selectNodes("tuple");
        root.remove(instanceFacts);
        Iterator itT = lT.listIterator();
        while (itT.hasNext()) {
            Element f = (Element) itT.next();
            root.add(f.detach());
        }
        
        // A footnote is kept only if a fact with that id was written for a report in psSet; it
        // then gets that fact's report and cell codes. The foot href is "#id", so substring(1)
        // drops the "#". Other footnotes are logged and discarded together with footnoteList.
        List lF = footnoteList.selectNodes("foot");
        Iterator itF = lF.listIterator();
        while (itF.hasNext()) {
            Element f = (Element) itF.next();
            String id = f.attributeValue("href").substring(1);
            if (footCode.get(id) != null) {       	   
    	        f.addAttribute("report_code", footCode.get(id)[0]);
    	        f.addAttribute("cell_code", footCode.get(id)[1]);
                root.add(f.detach());
            }
            else
                logger.warning("Footnote non associate ad elementi dell'istanza. id fotnote: " + id);
        }
        
        root.remove(footnoteList);
        
        if (QDimDataPath == null) {
            logger.fine("Creo l'oggetto 'qDimDataDoc'");
            qDimDataDoc = instance;
        }
        else {
            logger.fine("Salvo il file QDimData in " + QDimDataPath);
            saveXMLFile(instance, QDimDataPath);
        }
            
        logger.fine("Applicazione terminata");

    }   
    
    /**
     * Returns true when the context's endDate equals startDate or the day before it. Example:
     * startDate "2016-01-01" is compared with "2016-01-01" and then "2015-12-31". Dates are read
     * as yyyy-MM-dd; a non-numeric part prints the stack trace and gives false.
     */
    public boolean isContextPrev(String startDate, Element context) {
    	
    	try {	
	    	String endDate = context.element("period").elementText("endDate");
	    	    		
	        String DATE_FORMAT = "yyyy-MM-dd";
	        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	        
	        Calendar start = Calendar.getInstance();
	        int year = Integer.parseInt(startDate.substring(0, 4));
	        // Calendar months are zero-based, so "01" becomes 0; the time of day from getInstance
	        // remains, but the formatter prints only the date.
	        int month = Integer.parseInt(startDate.substring(5, 7))-1;
	        int day = Integer.parseInt(startDate.substring(8, 10));          
	        start.set(year, month, day);
	        if (sdf.format(start.getTime()).equals(endDate)) {
	        	logger.fine("startDate context = endDate contextPrev");
	        	return true;
	        }	            		
	        else {
	        	// provo 1 giorno prima di startDate
	        	start.add(Calendar.DATE, -1);
	        	if (sdf.format(start.getTime()).equals(endDate)) {	            				
	        		logger.fine("(startDate - 1 giorno) context = endDate contextPrev");	            				
	        		return true;	            				
	        	}
	        	else
	        		return false;   		            		
	        }
	    } catch (NumberFormatException e) {
	    	e.printStackTrace();	    	
	    	return false;
	    }
    }
    
    /**
     * Copies an XBRL context into the QDim shape and returns new_context: entity text with a
     * scheme attribute, period with start and end dates, unit text and scenario text. On any
     * exception it logs the source context and returns null, leaving the children added so far in
     * new_context.
     */
    public Element getContext(Element xbrl_context, Element new_context, String strUnit) {
    	try {     
	    	//entity
	    	Element entity = new_context.addElement("entity");
	    	entity.addAttribute("scheme", xbrl_context.element("entity").element("identifier").attributeValue("scheme"));
	        entity.setText(xbrl_context.element("entity").elementText("identifier"));
	
	    	//period
	    	Element periodInst =  xbrl_context.element("period");
	    	Element period = new_context.addElement("period");
	    	
	    	// An instant becomes a one-year duration ending on that instant: "2016-12-31" gives
	    	// startDate "2015-12-31".
	    	if (periodInst.element("instant") != null) {	      
		    	period.addElement("startDate").addText(setStartDateFromInstant(periodInst.elementText("instant")));
		    	period.addElement("endDate").addText(periodInst.elementText("instant"));
	    	}
	    	else {
		    	period.addElement("startDate").addText(periodInst.elementText("startDate"));
		    	period.addElement("endDate").addText(periodInst.elementText("endDate"));
	    	}
	    	
	    	new_context.addElement("unit").setText(strUnit);
	    	
	    	// Only the text of the first child element of scenario is kept. An absent scenario
	    	// yields an empty scenario element, so every QDim context built here has one.
	    	String strScen;
	    	if (xbrl_context.element("scenario") != null)
	    		strScen = xbrl_context.element("scenario").selectSingleNode("*").getText();
	    	else
	    		strScen = ""; 
	        new_context.addElement("scenario").addText(strScen);
	        
	        return new_context;
	        
        } catch (Exception e) {
        	logger.severe("Errore nella modifica del contesto " + xbrl_context.asXML());
	        e.printStackTrace();
	        
	        return null;
        }
    }  
    
    /**
     * Subtracts one from the leading four-digit year and keeps the rest as text: "2016-12-31"
     * becomes "2015-12-31", and "2016-02-29" becomes "2015-02-29" with the day left as it is.
     * Malformed input prints the stack trace and returns null.
     */
    public String setStartDateFromInstant(String instant) {
        // YYYY-MM-DD
    	
    	try {
	        int year = Integer.parseInt(instant.substring(0, 4)) - 1;
	
	        return Integer.toString(year) + instant.substring(4);
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		return null;
    	}
    }
     
    /**
     * Runs the XBRL-to-QDim transform with the result kept in memory, then returns qDimDataDoc
     * serialized as XML.
     */
    public String transformXBRLInstanceStr() {
        transformXBRLInstance(null);

        return qDimDataDoc.asXML();
    }

    /**
     * For each footnote in every footnoteLink under the XBRL root, it follows the first arc whose
     * "to" equals the footnote's label back to its "from" label, then finds the first loc with
     * that label to get its href "#factId". pos counts only footnotes that reach a loc, so labels
     * run 1, 2, 3 and so on in that order.
     */
    private void setQDimDataFootnoteList(Element XBRLRoot, Element footnoteList, HashMap footMap) {
    	HashMap map = new HashMap();
        map.put("link", "http://www.xbrl.org/2003/linkbase");
        XPath xpath = XBRLRoot.createXPath("link:footnoteLink");
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        XPath xpath2 = XBRLRoot.createXPath("link:footnote");
        xpath2.setNamespaceContext(new SimpleNamespaceContext(map));
        List footLinkList = xpath.selectNodes(XBRLRoot);
        int pos = 0;
        ListIterator footLinkIter = footLinkList.listIterator();
        while (footLinkIter.hasNext()) {
            Element footLink = (Element) footLinkIter.next();
            List footArcList = footLink.elements("footnoteArc");
            List footList = footLink.elements("footnote");
            List footLocList = footLink.elements("loc");
            ListIterator footIter = footList.listIterator();
            while(footIter.hasNext()) {
                Element foot = (Element) footIter.next();
                String label = foot.attributeValue("label");
                String text= foot.getText();
                String from = null;
                ListIterator footArcIter = footArcList.listIterator();
                while (footArcIter.hasNext()) {
                    Element arc = (Element) footArcIter.next();
                    if (arc.attributeValue("to").equals(label)){
                        from = arc.attributeValue("from");
                        break;
                    }
                }
                ListIterator footLocIter = footLocList.listIterator();
                String href = null;
                if (from != null) {
                    while (footLocIter.hasNext()) {
                        Element loc = (Element) footLocIter.next();
                        if (loc.attributeValue("label").equals(from)){
                            href = loc.attributeValue("href");
                            pos++;
                            break;
                        }
                    }
                }
                           
                if (href != null) {
                	
                	String id = href.substring(1);
	                	
                	// A fact with several footnotes gets their labels joined, so footnotes 1 and 3
                	// on the same fact give "1)(3".
                	if (footMap.get(id) != null)
	                	footMap.put(id, footMap.get(id) + ")(" + Integer.toString(pos));
                	else
	                	footMap.put(id, Integer.toString(pos));

	                // The foot element keeps the full href including "#"; the "#" is stripped
	                // again when the footnote is matched against footCode.
	                Element footEl = footnoteList.addElement("foot");
	                footEl.addAttribute("href", href);
	                footEl.addAttribute("label", Integer.toString(pos));
	                footEl.setText(text);
                }
            }
        }  
    }
    
    /**
     * The first parameter receives the XBRL root and the second the temporary facts element.
     * Children with contextRef are items, and all other children take the tuple branch. In that
     * branch, schemaRef, context, unit and footnoteLink elements produce nothing unless their name
     * is in mappingNameMap. One dupliSet is shared by all items, so each cell code and context
     * pair is written once.
     */
    private void setQDimDataFactList(Element QDimRoot, Element xbrlRoot, String strSchemaRef, HashMap<String, String []> xbrl_QDim_context, HashMap<String,String> footMap, HashMap<String,String []> footCode) {
        HashSet<String> dupliSet = new HashSet<String>();
        Iterator factIter = QDimRoot.elementIterator();
        HashMap<String, Integer> tupPosMap = new HashMap<String, Integer>();

        while (factIter.hasNext()) {
            Element fact = (Element) factIter.next();
            if (fact.attribute("contextRef") != null) {
                setQDimDataFact(fact, xbrlRoot, dupliSet, strSchemaRef, xbrl_QDim_context, false, footMap, footCode);
            }
            else { // tupli
                Iterator factTupleIter = fact.elementIterator();
                // The tuple element is added before it is known whether it gets children; it is
                // removed at the end if no child carried a contextRef.
                Element tupleElement = xbrlRoot.addElement("tuple");
                boolean addTuple = false;
                
                if (mappingNameMap.get(fact.getName()) != null) {    
	                while (factTupleIter.hasNext()) {
	                    Element factTuple = (Element) factTupleIter.next();
	                    if (factTuple.attribute("contextRef") != null) {
	                        // Tuple children get a null set, so they skip the duplicate check, and
	                        // tupleFact true, so they skip the lineItem exclusion.
	                        setQDimDataFact(factTuple, tupleElement, null, strSchemaRef, xbrl_QDim_context, true, footMap, footCode);
	                        addTuple = true;
	                    }
	                }
	                // addTuple only shows that a child had a contextRef; setQDimDataFact may still
	                // write nothing (role filter, missing next context), so the element is checked
	                // for children.
	                if (addTuple) {
	                	if (tupleElement.elementIterator().hasNext()) {
		                    // aggiungo attributi al tuple
		                	Element firstChild = (Element) tupleElement.elementIterator().next();
		                    // The tuple context comes from its first child, and the tuple code
		                    // from the first mapping cell with the tuple's name. Numbering counts
		                    // tuples per code and context, so the second tuple of code "A" in c0
		                    // gets "A_N2".
		                    String tuple_context_code = firstChild.attribute("context_code").getText();
		                    String tupleCode = ((Element) mappingNameMap.get(fact.getName()).get(0)).attributeValue("code");
		                    String tup_full_code = tupleCode + tuple_context_code;
	
		                    // recupero full code in tupPosMap
		                    if (tupPosMap.get(tup_full_code) != null)
		                    	tupPosMap.put(tup_full_code, tupPosMap.get(tup_full_code)+1);
		                    else
		                        tupPosMap.put(tup_full_code, 1);
		                    tupleElement.addAttribute("code", tupleCode + "_N" + tupPosMap.get(tup_full_code));
		                    tupleElement.addAttribute("context_code", tuple_context_code);
	                	}
	                	else
	                		logger.severe("Errore nella generazione degli elementi 'tuple': " + fact.getName());
	                }
                }
                if (!addTuple)
                    xbrlRoot.remove(tupleElement);
            }
        }        
    }
    
    // crea la mappa con i codici dei report ed i relativi ruoli
    private void reportRoleMap() {
    	// Reads report elements anywhere in the document; a later report with the same code
    	// replaces the earlier role.
    	List l = reportDoc.selectNodes("//report");
    	Iterator iter = l.listIterator();
    	while (iter.hasNext()) {
    		Element r = (Element) iter.next();
    		reportRoleMap.put(r.attributeValue("code"), r.attributeValue("role"));
    	}
    }
    
    // verifica se il report di un determinato elemento XBRL fa parte del ruolo presente nell'entry point della tassonomia
    private boolean testReportRole(String reportCode, String strSchemaRef) {
    	// Looks up the report's role and checks that it is among the roles listed for the schema
    	// file; a report with no role passes only if the list contains null.
    	String role = reportRoleMap.get(reportCode);
    	return entryPointRoleMap.get(strSchemaRef).contains(role);
    }
    
    // campioni switch definizione valida/invalita - RF
    private String RF_def(String strSchemaRef, String cell_code, String def) {
    	// Returns "0" when the cell code starts with one of the listed prefixes under the schema
    	// whose name contains the matching taxonomy date, and otherwise returns def unchanged.
    	// Prefix matching means a listed code also covers every longer code that starts with it.
    	if (strSchemaRef.contains(taxo_2015)) {
	    	if (cell_code.startsWith("T0428.D01.1.002.013.000") ||
	    		cell_code.startsWith("T0428.D01.1.003") || cell_code.startsWith("T0428.D01.1.004") ||
	    		cell_code.startsWith("T0428.D01.1.005") || cell_code.startsWith("T0428.D01.1.006") ||
	    		
	    		cell_code.startsWith("T0429.D01.1.002.011.000") ||
				cell_code.startsWith("T0429.D01.1.003") || cell_code.startsWith("T0429.D01.1.004") ||
				cell_code.startsWith("T0429.D01.1.005") || cell_code.startsWith("T0429.D01.1.006")) {
					
				logger.info("Correzione per def RF " + taxo_2015);
				
	    		return "0";    		   	    	
	    	}
    	}                                   	
    	else
	    	if (strSchemaRef.contains(taxo_2016)) {
		    	if (cell_code.startsWith("T0009.D01.1.001.002.013.000") || cell_code.startsWith("T0009.D01.1.001.003") ||
		    		cell_code.startsWith("T0009.D01.1.001.004") || cell_code.startsWith("T0009.D01.1.001.005") ||
		    		cell_code.startsWith("T0009.D01.1.001.006") || cell_code.startsWith("T0009.D01.1.001.007") ||
		    		cell_code.startsWith("T0009.D01.1.001.008.006.000") || 
		    		                                     			    		
		    		cell_code.startsWith("T0010.D01.1.002.013.000") || cell_code.startsWith("T0010.D01.1.001.003") ||
		    		cell_code.startsWith("T0010.D01.1.001.004") || cell_code.startsWith("T0010.D01.1.001.005") ||
		    		cell_code.startsWith("T0010.D01.1.001.006") || cell_code.startsWith("T0010.D01.1.001.007") ||
		    		cell_code.startsWith("T0010.D01.1.001.008") || cell_code.startsWith("T0010.D01.1.001.008.006.000") ||
		    		cell_code.startsWith("T0010.D01.1.001.009.002.000") || cell_code.startsWith("T0010.D01.1.001.009.003.000") ||
		    		cell_code.startsWith("T0010.D01.1.001.009.004.000") || cell_code.startsWith("T0010.D01.1.001.009.005.000") ||
		    		
		    		cell_code.startsWith("T0011.D01.1.001.002.011.000") || cell_code.startsWith("T0011.D01.1.001.003") ||
		    		cell_code.startsWith("T0011.D01.1.001.004") || cell_code.startsWith("T0011.D01.1.001.005") ||
		    		cell_code.startsWith("T0011.D01.1.001.006") || cell_code.startsWith("T0011.D01.1.001.007") ||
		    		cell_code.startsWith("T0011.D01.1.001.007.006.000") ||
		    		
		    		cell_code.startsWith("T0012.D01.1.001.002.011.000") || cell_code.startsWith("T0012.D01.1.001.003") ||
		    		cell_code.startsWith("T0012.D01.1.001.004") || cell_code.startsWith("T0012.D01.1.001.005") ||
		    		cell_code.startsWith("T0012.D01.1.001.006") || cell_code.startsWith("T0012.D01.1.001.007") ||
		    		cell_code.startsWith("T0012.D01.1.001.008") || cell_code.startsWith("T0012.D01.1.001.008.006.000") ||
		    		cell_code.startsWith("T0012.D01.1.001.009.002.000") || cell_code.startsWith("T0012.D01.1.001.009.003.000") ||
		    		cell_code.startsWith("T0012.D01.1.001.009.004.000") || cell_code.startsWith("T0012.D01.1.001.009.005.000")  ) {
    					
    				logger.info("Correzione per def RF " + taxo_2016);
    				
    	    		return "0";    		   	    	
    	    	}	
    	}
	
    	return def;    	 	 
    }
    
    // campioni switch definizione valida/invalita'  - localizzazione fisica
    private String LF_def(String strSchemaRef, String cell_code, String def) {
    	// Applies the same prefix test as RF_def, but only under taxo_2015; any other schema
    	// returns def unchanged.
    	if (strSchemaRef.contains(taxo_2015)) {
	    	if (cell_code.startsWith("T0033.D01.1.002.002.006.000_T0033.D02.1.001") || cell_code.startsWith("T0034.D01.1.005_T0034.D02.1.001") ||
	    		cell_code.startsWith("T0138.D01.1.002.002.006.000_T0138.D02.1.001") || cell_code.startsWith("T0139.D01.1.005_T0139.D02.1.001")) {
	    			
	    			logger.info("Correzione per def Loc Fin " + taxo_2015);
	    			
		    		return "0";    		   	    	
		    	}
    	}                                   	
    	
    	return def;    	 	 
    }
    
 // campioni switch definizione valida/invalita'  - Gruppo
    private String Gruppo_def(String strSchemaRef, String cell_code, String def) {
    	// Here the test is on the end of the cell code, and only under taxo_2016.
    	if (strSchemaRef.contains(taxo_2016))
	    	if (cell_code.endsWith("T0561.D02.1.002")) {
	    			logger.info("Correzione per insieme che redigono bil. cons... " + taxo_2016);
	    			
		    		return "0";    		   	    	
		    	}

    	return def;    	 	 
    }
    
 // campioni switch definizione valida/invalita - tabelle dettaglio immobilizzazioni totale immobilizzazioni
    private String Immo_def(String strSchemaRef, String cell_code, String def) {
    	// Suffix test under taxo_2016 for two codes; a match forces "0".
    	if (strSchemaRef.contains(taxo_2016))
	    	if (cell_code.endsWith("T0152.D02.1.008") || cell_code.endsWith("T0159.D02.1.006")) {
	    			logger.info("Tabelle immobilizzazioni ordinarie nell'abbreviato, totale immobilizzazioni " + taxo_2016);	    			
		    		return "0";    		   	    	
		    	}	
    	
    	return def;    	 	 
    }
    
 // campioni switch definizione valida/invalita - tabelle immobilizzazioni [materiali e immateriali] totale immobilizzazioni
    private String Immo_abb_def(String strSchemaRef, String cell_code, String def) {
    	// Suffix test under taxo_2016 for two codes; a match forces "0".
    	if (strSchemaRef.contains(taxo_2016))
	    	if (cell_code.endsWith("T0146.D02.1.001") || cell_code.endsWith("T0146.D02.1.002")) {
	    			logger.info("Tabelle immobilizzazioni abbreviato, materiali e immateriali " + taxo_2016);
	    			
		    		return "0";    		   	    	
		    	}	
    	
    	return def;    	 	 
    }
    
 // campioni switch definizione valida/invalita - dettaglio fair value immobiliari e finanziari
    private String Immo_fin_def(String strSchemaRef, String cell_code, String def) {
    	// Each listed suffix starts with an underscore, so only the part after an underscore in
    	// the cell code is matched.
    	if (strSchemaRef.contains(taxo_2016))
	    	if (cell_code.endsWith("_T0072.D02.1.002.000") || cell_code.endsWith("_T0073.D02.1.002.000") || cell_code.endsWith("_T0074.D02.1.002.000") ||
	    		cell_code.endsWith("_T0075.D02.1.002.000") || cell_code.endsWith("_T0076.D02.1.002.000") || cell_code.endsWith("_T0077.D02.1.002.000") ||
	    		cell_code.endsWith("_T0078.D02.1.002.000") || cell_code.endsWith("_T0079.D02.1.002.000") || cell_code.endsWith("_T0080.D02.1.002.000") ||
	    		
	    		cell_code.endsWith("_T0195.D02.1.002.000") || cell_code.endsWith("_T0196.D02.1.002.000") || cell_code.endsWith("_T0197.D02.1.002.000") ||
	    		cell_code.endsWith("_T0198.D02.1.002.000") || cell_code.endsWith("_T0199.D02.1.002.000") || cell_code.endsWith("_T0200.D02.1.002.000") ||
	    		cell_code.endsWith("_T0201.D02.1.002.000") || cell_code.endsWith("_T0202.D02.1.002.000") || cell_code.endsWith("_T0203.D02.1.002.000")) {
	    			
	    			logger.info("Tabelle dettaglio fair value immo fin " + taxo_2016);
	    			
		    		return "0";    		   	    	
		    	}	
    	
    	return def;    	 	 
    }
    
    /**
     * For one XBRL fact, writes one QDim fact per mapping cell with that element name whose report
     * belongs to the entry point's roles, carrying report, def flag, cell and context codes,
     * optional id, label and decimals, and the text. Any exception, for example an element name
     * with no mapping entry, is logged and appended to transformErrorsSB, and the remaining cells
     * of this fact are skipped.
     */
    private void setQDimDataFact(Element xbrlFact, Element root, HashSet<String> dupliSet, String strSchemaRef, HashMap<String, String []> xbrl_QDim_context, boolean tupleFact, HashMap<String,String> footMap, HashMap<String, String []> footCode) {

        try {
        
	        String name = xbrlFact.getName();
	        List elem = mappingNameMap.get(name);
	        
	        Iterator iter = elem.listIterator();
	        
	        while (iter.hasNext()) {
	            Element cell = (Element) iter.next();
	            String report = cell.getParent().attributeValue("code");
	            
	            // se il report a cui appartiene l'elemento non appartiene al ruolo dell'entry point della tassonomia
	            if (!testReportRole(report, strSchemaRef))
	            	continue;
	            
	            boolean addElement = true;
	            String cell_code = cell.attributeValue("code");
	            // def is "1" when the cell is its own definition cell. Otherwise it is "0" only
	            // when the definition's table number is at most 8 and the cell's is above 8.
	            // Example: def_code "T0005..." with cell_code "T0012..." gives 5 and 12, so "0".
	            String def_code = cell.attributeValue("def_code");
	            String def;
	            if (def_code.equals(cell_code))
	                def = "1";
	            else {
	                // setting to 0 if necessary
	                int def_c = Integer.parseInt(def_code.substring(1,5));
	                // substring(1, 5) reads the four digits after the first character, so
	                // "T0012.D01" gives 12.
	                int cell_c = Integer.parseInt(cell_code.substring(1, 5));
	                
	                if (def_c <= 8 && cell_c > 8)
	                    def = "0";
	                else
	                    def = "1";
	            }
	            
	            // SWITCH PER CAMPIONE QUALIFICA
	            if (strSchemaRef.contains(taxo_2015)) {
		            if (cell_code.startsWith("T0428") || cell_code.startsWith("T0429")) { 		
		                def = RF_def(strSchemaRef, cell_code, def);	    	            	
		            }
		            
		            if (cell_code.startsWith("T0033") || cell_code.startsWith("T0034") || cell_code.startsWith("T0138") || cell_code.startsWith("T0139")) { 		
		                def = LF_def(strSchemaRef, cell_code, def);	    	            	
		            }
	            }
	            
	         // SWITCH PER CAMPIONE QUALIFICA
	            if (strSchemaRef.contains(taxo_2016)) {
		            if (cell_code.startsWith("T0009") || cell_code.startsWith("T0010") || cell_code.startsWith("T0011") || cell_code.startsWith("T0012")) { 		
		                def = RF_def(strSchemaRef, cell_code, def);	    	            	
		            }
		            
		            if (cell_code.startsWith("T0561")) { 		
		                def = Gruppo_def(strSchemaRef, cell_code, def);	    	            	
		            }
		            
		            if (cell_code.startsWith("T0152") || cell_code.startsWith("T0159")) { 		
		                def = Immo_def(strSchemaRef, cell_code, def);	    	            	
		            }
		            
		            if (cell_code.startsWith("T0146")) { 		
		                def = Immo_abb_def(strSchemaRef, cell_code, def);	    	            	
		            }
		            
		            if (cell_code.startsWith("T0072") || cell_code.startsWith("T0073")|| cell_code.startsWith("T0074") || cell_code.startsWith("T0075")||
		            		cell_code.startsWith("T0076") || cell_code.startsWith("T0077") || cell_code.startsWith("T0078") || cell_code.startsWith("T0079") ||
		            		cell_code.startsWith("T0080") || cell_code.startsWith("T0195") || cell_code.startsWith("T0196") || cell_code.startsWith("T0197") ||
		            		cell_code.startsWith("T0198") || cell_code.startsWith("T0199") || cell_code.startsWith("T0200") || cell_code.startsWith("T0201") ||
		            		cell_code.startsWith("T0202") || cell_code.startsWith("T0203")) { 		
		                def = Immo_fin_def(strSchemaRef, cell_code, def);	    	            	
		            }
	            }
	            
	            // Index 0 of the shared array is the QDim context the fact's own XBRL context was
	            // mapped to.
	            String context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[0];
                String pref_label = cell.attributeValue("preferredLabel");
                String id = xbrlFact.attributeValue("id");
                String decimals = xbrlFact.attributeValue("decimals");

	            
                // A periodStartLabel value, reported at the end of one period, is written as the
                // opening value of the next context (index 2). Example: an instant 2015-12-31
                // mapped to c0, whose next is c1, is written in c1. Without a next context the
                // fact is dropped.
                if (pref_label != null && pref_label.equalsIgnoreCase("periodStartLabel")) {
                	if (xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2] != null)                		  	
                		context_code = xbrl_QDim_context.get(xbrlFact.attributeValue("contextRef"))[2];                	
                	else
                    	addElement = false;
                }
                               
                // add returns false when this cell code and context code were already written, so
                // the first XBRL fact wins.
                if (dupliSet != null && addElement) {
                		if (dupliSet.add(cell_code + context_code))
                            addElement = true;
                        else
                            addElement = false;
                }
	            // For items outside tuples, cells with an item child carrying this fullname are
	            // not written.
	            if (!tupleFact && cell.selectNodes("item[@fullname=\"lineItem.line.'1'\"]").size() > 0)
	                addElement = false;

                if (addElement) {
	                Element fact = root.addElement("fact");	  
	                fact.addAttribute("report_code", report);
	                fact.addAttribute("def", def);
	                fact.addAttribute("cell_code", cell_code);
	                fact.addAttribute("context_code", context_code);
	                // report personalizzati
                	if (id != null && psSet.contains(report)) {
    	           		   fact.addAttribute("id",id);
    	           		   fact.addAttribute("label",footMap.get(id));
    	           		   String [] ftCode = new String [2]; 
    	           		   ftCode[0] =  report;
    	           		   ftCode[1] =  cell_code;       	           		  
    	           		   footCode.put(id, ftCode);	
    	           		}
                	// decimals is copied only when the source fact has it.
                	if (decimals != null)
                		fact.addAttribute("decimals",decimals); // decimali ammessi o comunque presenti nell'istanza
	                fact.setText(xbrlFact.getText());
                }
	        }
        } catch (Exception e) {
        	logger.severe("Errore nella generazione degli elementi 'fact': " + xbrlFact.getName());
        	transformErrorsSB.append(xbrlFact.getName() + " (" + xbrlFact.getText() + ")\n");
        }
    }
         
    /**
     * Runs the QDim-to-XBRL transform in memory with no version comment and returns
     * XBRLInstanceDoc as XML.
     */
    public String transformXMLQDimDataStr() {
        transformXMLQDimData(null);

        return (XBRLInstanceDoc.asXML());
    }
    
    /**
     * Requires qDimDataDoc and mappingDoc. Builds an xbrl root with version comments, namespaces,
     * schemaRef, contexts, three units, items, tuples and, when present, a footnote link.
     */
    public void transformXMLQDimData(String instancePath, String versionComment) {

        logger.fine("Trasformo da QDimData a XBRL Instance");

        Document instance = DocumentHelper.createDocument();
        
        if (versionComment != null) {
            logger.fine("Aggiungo il commento con l'indicazione della versione del generatore");
            instance.addComment(versionComment);
        }
        else
            logger.fine("Nessuna indicazione della versione del generatore");
            
        instance.addComment("Version " + getCurrentDate());

        Element root = instance.addElement("xbrl");
    
        // namespaces
        logger.fine("Aggiungo i namespace di default");
        root.add(new Namespace("", "http://www.xbrl.org/2003/instance"));
        root.add(new Namespace("link", "http://www.xbrl.org/2003/linkbase"));
        root.add(new Namespace("xlink", "http://www.w3.org/1999/xlink"));
        root.add(new Namespace("iso4217", "http://www.xbrl.org/2003/iso4217"));
        root.add(new Namespace("xbrli", "http://www.xbrl.org/2003/instance"));
        
       
        logger.fine("Aggiungo i namespace definiti nel file");      
        Element QDimRoot = qDimDataDoc.getRootElement();
        // Every namespace declared on the QDim root is declared again here; the first one also
        // supplies the prefix of the scenario child element below.
        List nsList = QDimRoot.declaredNamespaces();
        Iterator nsIter = nsList.listIterator();
        while (nsIter.hasNext()) {
            Namespace curNS = (Namespace) nsIter.next();
            root.add(curNS);
        }

        // aggiungiamo schemaRef
        logger.fine("Aggiungo l'elemento schemaRef");
        // A missing schemaRef only logs a warning and the output is still built.
        String strSchemaRef = QDimRoot.attributeValue("schemaRef");
        if (strSchemaRef == null)
                logger.warning("Elemento 'schemaRef' mancante: l'istanza prodotta non fa riferimento ad alcuna tassonomia e quindi non \u00e8 valida");
            
        // The link and xlink prefixes of these qualified names rely on the namespace declarations
        // added to root above.
        Element schemaRef = root.addElement("link:schemaRef");
        schemaRef.addAttribute("xlink:type", "simple");
        schemaRef.addAttribute("xlink:arcrole", "http://www.w3.org/1999/xlink/properties/linkbase");
        schemaRef.addAttribute("xlink:href", strSchemaRef);
 
            
        // aggiungiamo contesti
        logger.fine("Elaboro i contesti");
        // When a context's id_prev names no existing context, createPrevContext appends a copy
        // shifted back one year, so that periodStartLabel facts have a context to go to.
        List cntxList = QDimRoot.elements("context");
        Iterator ci = cntxList.listIterator();
        while (ci.hasNext()) {
            Element curCntx = (Element) ci.next();
            String id_prev = curCntx.attributeValue("id_prev");
            boolean find_ctx_prev = false;
            if (id_prev != null) {
                //cerco se esiste
                Iterator ci_temp = cntxList.listIterator();
                while(ci_temp.hasNext()){
                    Element ctx_temp = (Element) ci_temp.next();
                    if (ctx_temp.attributeValue("id").equals(id_prev)) {
                        find_ctx_prev = true;
                        break;
                    }
                }
                if (!find_ctx_prev)
                    createPrevContext(curCntx, QDimRoot);
            }
        }
           
        // Read again so that the contexts appended by createPrevContext are emitted too.
        cntxList = QDimRoot.elements("context");
        
        HashMap<String, String> cntxMap = new HashMap<String,String>(); 
        
        Iterator cntxIter = cntxList.listIterator();
        while (cntxIter.hasNext()) {
            Element curCntx = (Element) cntxIter.next();   
            // cntxMap maps QDim id to id_prev, null when there is none; setXBRLFactList uses it to
            // move periodStartLabel facts back one period.
            cntxMap.put(curCntx.attributeValue("id"), curCntx.attributeValue("id_prev"));
            
            // Each QDim context yields an instant context at its endDate and a duration context
            // with the same dates, so c0 gives c0_i and c0_d, both with the same entity and
            // scenario.
            Element curInstCntxI = root.addElement("context",  "http://www.xbrl.org/2003/instance");
            Element curInstCntxD = root.addElement("context",  "http://www.xbrl.org/2003/instance");

            curInstCntxI.addAttribute("id", getContextId(curCntx.attributeValue("id"), "i"));
           
            Element entityInst = curInstCntxI.addElement("entity");
            
            Element identifierInst = entityInst.addElement("identifier");
            identifierInst.addAttribute("scheme", curCntx.element("entity").attributeValue("scheme"));
            identifierInst.addText(curCntx.element("entity").getText());

            curInstCntxD.addAttribute("id", getContextId(curCntx.attributeValue("id"), "d"));
                      
            curInstCntxD.add(entityInst.createCopy());
            
            Element periodD = curInstCntxD.addElement("period");
            Element periodI = curInstCntxI.addElement("period");
            
            periodD.addElement("startDate").setText(curCntx.element("period").elementText("startDate"));
            periodD.addElement("endDate").setText(curCntx.element("period").elementText("endDate"));
            periodI.addElement("instant").setText(curCntx.element("period").elementText("endDate"));
           
            Element scenario = curInstCntxD.addElement("scenario");
            
            // Scenario text goes into a "scen" element under the first declared namespace prefix,
            // and is then copied into the instant context.
            Namespace n = (Namespace) nsList.get(0);
            String prefix;
            if (n != null)
            	prefix = n.getPrefix()+ ":";
            else
            	prefix = "";
                
            Element scen = scenario.addElement(prefix + "scen");
            scen.setText(curCntx.elementText("scenario"));
            curInstCntxI.add(scenario.createCopy());
            
        }
		logger.fine("Aggiungo l'unit\u00e0 di misura");
		// The unit id is taken from the first context: "eur" gives unit id "eur" with measure
		// "iso4217:EUR". The shares and pure units are always added, for the numeric types handled
		// in setXBRLFactList.
		String strUnit = QDimRoot.element("context").elementText("unit");
		Element unit = root.addElement("unit", "http://www.xbrl.org/2003/instance");		
		unit.addAttribute("id", strUnit);
        unit.addElement("measure").setText("iso4217:"+strUnit.toUpperCase());
        
		Element unitShare = root.addElement("unit", "http://www.xbrl.org/2003/instance");		
        unitShare.addAttribute("id", "shares");
 		unitShare.addElement("measure").setText("xbrli:shares");
 		
 		Element unitPure = root.addElement("unit", "http://www.xbrl.org/2003/instance");		
 		unitPure.addAttribute("id", "pure");
 		unitPure.addElement("measure").setText("xbrli:pure");
 		
 		
        // Must run before any fact is built, since setXBRLFactList and the tuple loop resolve
        // cells by code.
        setMappingMap(mappingDoc);
            
        List factList = QDimRoot.elements("fact");
        logger.fine("Aggiungo gli elementi di tipo item");
        // Top-level facts are checked for duplicates; tuple children are not.
        setXBRLFactList(factList, root, cntxMap, strUnit, true);
                        
        List tupleList = QDimRoot.elements("tuple");
        logger.fine("Aggiungo gli elementi di tipo tuple");
        Iterator tupleIter = tupleList.listIterator();
        while (tupleIter.hasNext()) {
            Element tuple = (Element) tupleIter.next();
            // The tuple code is the part before the first underscore, so "A_N2" gives "A", whose
            // mapping cell supplies the element prefix and name.
            String codeTuple = tuple.attributeValue("code").split("_")[0];
            Element cellTuple = mappingMap.get(codeTuple);
            Element tupleInst = root.addElement(cellTuple.attributeValue("prefix") + ":" + cellTuple.attributeValue("name"));
            List factTupleList = tuple.elements("fact");
            setXBRLFactList(factTupleList, tupleInst, cntxMap, strUnit, false);    
        }
        
        List footList = QDimRoot.elements("foot");
        logger.fine("Aggiungiamo le footnote");
        // The footnote link is added only when at least one foot element exists.
        if (!footList.isEmpty()) {
        	Element FootEl = root.addElement("link:footnoteLink");
        	
        	FootEl.addAttribute( "xlink:type", "extended" )
        	      .addAttribute( "xlink:role", "http://www.xbrl.org/2003/role/link" );	
        	setXBRLFootList(footList, FootEl);
        }        
        if (instancePath == null) {
            logger.fine("Creo l'oggetto 'XBRLInstanceDoc'");
            XBRLInstanceDoc = instance;
        }
        else {
            logger.fine("Salvo il file istanza XBRL generato in " + instancePath);
            saveXMLFile(instance, instancePath);
        }
            
        logger.fine("Applicazione terminata");
        
    }
    
    /**
     * For each foot, it adds a loc pointing at "#" plus its href, a footnote resource holding its
     * text, and an arc from loc to footnote. Labels are derived from the href, and the arc order
     * counts 1, 2 and so on across all foots.
     */
    private void setXBRLFootList(List footList, Element FootEl) {
    	Iterator footIter = footList.listIterator();
    	int pos = 1;
    	while (footIter.hasNext()) {
    		Element foot = (Element) footIter.next(); 
    		FootEl.addElement("link:loc")
    			  .addAttribute( "xlink:type", "locator" )
    		      .addAttribute("xlink:href","#" + foot.attributeValue("href"))
    		      .addAttribute("xlink:label","el_" + foot.attributeValue("href"));
    		
    		FootEl.addElement("link:footnote")
		      .addAttribute( "xlink:type", "resource" )
		      .addAttribute( "xlink:label", "foot_" + foot.attributeValue("href") )
		      .addAttribute( "xlink:role", "http://www.xbrl.org/2003/role/footnote" )
		      .addAttribute( "xml:lang", "it" )
		      .addText(foot.getText());
    	
    		FootEl.addElement("link:footnoteArc")
		      .addAttribute( "xlink:type", "arc" )
		      .addAttribute( "xlink:arcrole", "http://www.xbrl.org/2003/arcrole/fact-footnote" )
		      .addAttribute( "xlink:from", "el_" + foot.attributeValue("href") )
		      .addAttribute( "xlink:to", "foot_" + foot.attributeValue("href") )
		      .addAttribute( "order", Integer.toString(pos) );
    		pos++;

    	}
    }

	/**
	 * Same as the two-argument form with no version comment.
	 */
	public void transformXMLQDimData(String instancePath) {
		
		transformXMLQDimData(instancePath, null);		
	}
    
    /**
     * Copies the context, sets its id to the id_prev value, removes id_prev, and shifts both dates
     * back one year. So 2016-01-01..2016-12-31 becomes 2015-01-01..2015-12-31. The copy is
     * appended to the QDim root, where the caller's second read finds it.
     */
    private void createPrevContext(Element context, Element root) {
        Element ctx_prev = context.createCopy();
        ctx_prev.addAttribute("id", context.attributeValue("id_prev"));
        ctx_prev.remove(ctx_prev.attribute("id_prev"));
        Element period = ctx_prev.element("period");
        String startDate = period.element("startDate").getText();
        int yearStart = Integer.parseInt(startDate.substring(0,4)) - 1;
        String endDate = period.element("endDate").getText();
        int yearEnd = Integer.parseInt(endDate.substring(0,4)) - 1;
        period.element("startDate").setText(Integer.toString(yearStart) + startDate.substring(4));
        period.element("endDate").setText(Integer.toString(yearEnd) +  endDate.substring(4));   
        root.add(ctx_prev);  
    }

    /**
     * Replaces a trailing "_d" or "_i" with the given type or appends it: "c0" with "i" gives
     * "c0_i", and "c0_d" with "i" gives "c0_i".
     */
    private String getContextId(String context_id, String periodType) {
        if (context_id.endsWith("_d") || context_id.endsWith("_i"))
            return context_id.substring(0, context_id.length()-2) + "_" + periodType;
        else
            return context_id + "_" + periodType;
    }
     
    /**
     * For each QDim fact, finds its cell and chooses the context (its own, or the previous one for
     * periodStartLabel). With checkDupli, one XBRL fact is kept per concept and context: the first
     * wins, equal repeats are dropped, and repeats with a different value are recorded in
     * dupliErrorMap.
     */
    private void setXBRLFactList(List factList, Element root, HashMap<String, String> cntxMap, String strUnit, boolean checkDupli) {

        HashSet<String> dupliSet = new HashSet<String>();
        HashMap<String, String []> dupliMap = new HashMap<String, String []>();
        Iterator factIter = factList.listIterator();
        while (factIter.hasNext()) {
            Element curFact = (Element) factIter.next();
            String code = curFact.attributeValue("cell_code");
            Element cell = mappingMap.get(code);
            String curContext;
            // Moves a periodStartLabel fact back one period, so a fact in c1 whose id_prev is c0
            // goes to c0; with no id_prev, curContext is null and the fact is skipped with a
            // warning.
            if (cell.attributeValue("preferredLabel") != null && cell.attributeValue("preferredLabel").equalsIgnoreCase("periodStartLabel")) {
                curContext = cntxMap.get(curFact.attributeValue("context_code"));
            }
            else
                curContext = curFact.attributeValue("context_code");
                
            boolean addFact;
            
            if (checkDupli) {	
                String id_fact = cell.attributeValue("prefix") + cell.attributeValue("name") + curContext;
                if (dupliSet.add(id_fact)) {
                    addFact = true;
                    String [] fact_arr = new String[2];
                    fact_arr[0] = code;
                    fact_arr[1] = curFact.getText();
                    dupliMap.put(id_fact, fact_arr); 
                }
                else {
                    addFact = false;
                    if (!dupliMap.get(id_fact)[1].equals(curFact.getText())) {
                         logger.warning("Errore duplicazione: " + id_fact);
                         String [] arr = new String[2];
                         arr [0] = code;
                         arr [1] = curFact.getText();
                         if (dupliErrorMap.get(dupliMap.get(id_fact)) != null)
                        	 dupliErrorMap.get(dupliMap.get(id_fact)).add(arr);
                         else {
                        	 List<String []> l = new ArrayList<String []>();
                        	 l.add(arr);
                        	 dupliErrorMap.put(dupliMap.get(id_fact), l);
                         }
                    }
                }
            }
            else
                addFact = true;
                
            if (curContext != null) {
            	if (addFact) {
		            Element fact = root.addElement(cell.attributeValue("prefix") + ":" + cell.attributeValue("name"));
		            
		            String factCntx;
		            
		            // Instant cells refer to the "_i" context and all others to the "_d" context.
		            if (cell.attributeValue("periodType").equalsIgnoreCase("instant"))
		                factCntx = getContextId(curContext, "i");
		            else
		                factCntx = getContextId(curContext, "d");
		            
		            fact.addAttribute("contextRef", factCntx);
		            	                    
		            String type = cell.attributeValue("type");
		            String myShares = "shares";
		            String myPure = "pure";
		            // String, boolean, text block and date types get no unit or decimals. Monetary
		            // uses the document unit, shares the shares unit, and pure and decimal the
		            // pure unit, all with decimals 0. num:percent uses pure with decimals 2. Any
		            // other type gets no unit or decimals.
		            if (!type.equalsIgnoreCase("string") && !type.equalsIgnoreCase("boolean") && !type.equalsIgnoreCase("nonnum:textblock") && !type.equalsIgnoreCase("date")) {
		                if (type.equalsIgnoreCase("monetary")) {
		                    fact.addAttribute("unitRef", strUnit);
		                    fact.addAttribute("decimals", "0");
		                }
		                else if (type.equalsIgnoreCase("shares")) {
		                	fact.addAttribute("unitRef", myShares);
		                	fact.addAttribute("decimals", "0");
		                }
		                else if (type.equalsIgnoreCase("pure")) {		                	
		                	fact.addAttribute("unitRef", myPure);
		                	fact.addAttribute("decimals", "0");
	                	}
		                else if (type.equalsIgnoreCase("decimal")) {
		                	fact.addAttribute("unitRef", myPure);
		                	fact.addAttribute("decimals", "0");
		                }
		                else if (type.equalsIgnoreCase("num:percent")) {
		                	fact.addAttribute("unitRef", myPure);
		                	fact.addAttribute("decimals", "2");
		                }
		            }
		            String id = curFact.attributeValue("id");
	       	        if (id != null)
	       	        	fact.addAttribute("id",id); 
		            fact.addText(curFact.getText());
            	}
            } else
                logger.warning("context_id mancante per l'elemento: " + cell.attributeValue("name"));
        }
    }

    /**
     * Indexes every cell of every report by its code; a later duplicate code replaces the earlier
     * cell.
     */
    public void setMappingMap(Document doc) {  
        List reportList = doc.getRootElement().elements("report");
        Iterator reportIter = reportList.listIterator();
        while (reportIter.hasNext()) {
            Element report = (Element) reportIter.next();
            List cellList = report.elements("cell");
            Iterator iter = cellList.listIterator();
            while (iter.hasNext()) {
                Element curCell = (Element) iter.next();
                String code = curCell.attributeValue("code");
                mappingMap.put(code, curCell);
            }
        }
    }
    
    /**
     * The "//child" path is absolute, so each report pass gathers every child element of the whole
     * document, and entries keyed by code are written again with the same values.
     */
    public void setDimensionMap(Document doc) {
        List reportList = doc.getRootElement().elements("report");
        Iterator reportIter = reportList.listIterator();
        while (reportIter.hasNext()) {
            Element report = (Element) reportIter.next();
            List childList = report.selectNodes("//child");
            Iterator iter = childList.listIterator();
            while (iter.hasNext()) {
                Element curCell = (Element) iter.next();
                String code = curCell.attributeValue("code");
                String name = curCell.attributeValue("name");
                dimensionMap.put(code, name);
            }
        }
    }
    
    // per ogni entry point della tassonomia la lista dei tipi di prospetto di bilancio ammessi
    public void setEntryPointRoleMap(Document doc) {
    	// Reads only the first file element; each schema name gets a new list of its role texts in
    	// document order, and a later schema with the same name replaces the earlier list.
    	List entryPointList = doc.getRootElement().element("file").elements("schema");
    	Iterator entryPointIter = entryPointList.listIterator();
    	while (entryPointIter.hasNext()) {
    		Element entryPoint = (Element) entryPointIter.next(); 
        	List roleList = entryPoint.elements("role");
        	Iterator roleIter = roleList.listIterator();
        	List l = new ArrayList();
        	entryPointRoleMap.put(entryPoint.attributeValue("name"),l);
        	while(roleIter.hasNext()) {
        		Element role = (Element) roleIter.next();
        		l.add(role.getText());
        	}	
    	}
    }
       
    public void setMappingNameMap(Document doc) {
        // Cleared first so that the map reflects only the document passed in, even when called
        // again.
        mappingNameMap.clear();
        List reportList = doc.getRootElement().elements("report");
        Iterator reportIter = reportList.listIterator();
        while (reportIter.hasNext()) {
            Element report = (Element) reportIter.next();
            List cellList = report.elements("cell");
            Iterator iter = cellList.listIterator();
            while (iter.hasNext()) {
                Element curCell = (Element) iter.next();
                String name = curCell.attributeValue("name");
                if (mappingNameMap.get(name) != null)
                    mappingNameMap.get(name).add(curCell);
                else {
                    List cellListName  = new ArrayList();
                    cellListName.add(curCell);
                    mappingNameMap.put(name, cellListName);
                }
            }
        }
    }
    
    public Document readXMLQDimFile(String path, String filename) throws Exception {
        // Joins directory and file name with the platform separator before parsing.
        return parseXML(path + File.separator + filename);
    }
    
    public void readXMLQDimDataFile(String filePath) throws Exception {
        qDimDataDoc = parseXML(filePath);
    }
    
    public void readXBRLInstanceFile(String filePath) throws Exception {
    	XBRLInstanceDoc = parseXML(filePath);
    }
    
    public void readXmlDocStr(Document xmlDoc, String strDoc) throws Exception {        
        // Replaces the content of the given document with the parsed content of the string.
        xmlDoc.setContent(parseXMLText(strDoc).content());
    }
    
    public Document readXmlDocStr(String strDoc) throws Exception {        
        return parseXMLText(strDoc);
    }
    
    /**
     * Both parsers turn off external general and parameter entities and external DTD loading, so
     * DOCTYPE references are not fetched.
     */
    private Document parseXMLText(String text) throws Exception {
        SAXReader reader = new SAXReader();
        // nessuna risoluzione di entita' esterne
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        return reader.read(new StringReader(text));
    }
    
    protected Document parseXML(String xmlFilePath) throws Exception {
    	
        File xmlFile = new File(xmlFilePath);
        SAXReader reader = new SAXReader();
        // nessuna risoluzione di entita' esterne
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The file parser also merges adjacent text nodes and drops whitespace-only text, which
        // the string parser does not.
        reader.setMergeAdjacentText(true);
        reader.setStripWhitespaceText(true);
        
        return reader.read(xmlFile);   
    }

    protected void saveXMLFile(String strDoc, String path) {
        try {
            // The string is parsed again and then pretty-printed as UTF-8; failures are only
            // printed, so the caller is not told if the file was not written.
            Document document = parseXMLText(strDoc);
            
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

    protected void saveXMLFile(Document document, String path) {
        try {

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
    
            // The writer is closed in finally so the file is released even if writing throws.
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
    
    /**
     * Replaces every occurrence left to right by recursing on the rest of the string: ("a-b-c",
     * "-", "+") gives "a+b+c". Any null argument returns inString unchanged.
     */
    public String searchReplace(String inString, String find, String replace) {
        
        if (inString == null || find == null || replace == null)
            return inString;
            
        if (inString.length() == 0)
            return inString;
        
        int i = inString.indexOf(find);
        if (i == -1)
            return inString;
            
        return inString.substring(0, i) + replace + searchReplace(inString.substring(i + find.length()), find, replace);
    }
    
    public String getCurrentDate() {
    		// Formats the current time in the default time zone as "yyyy-MM-dd HH:mm:ss" for the
    		// Version comment in each output document.
    		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    		
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss" ;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        
      	return sdf.format(cal.getTime());
    }
}

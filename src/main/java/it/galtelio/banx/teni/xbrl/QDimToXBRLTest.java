/*
 * Loads mapping.xml and report.xml from a fixed folder, asks the user to pick an XBRL instance
 * file, then reads it and converts it with the converter. The result is written next to the chosen
 * file. Cancelling the dialog skips the conversion.
 */
package it.galtelio.banx.teni.xbrl;

import java.io.File;

import javax.swing.JFileChooser;

public class QDimToXBRLTest {

	public static void main(String[] args) {

		try {
						
			QDimToXBRLNS converter = new QDimToXBRLNS();
						
			//Lettura del XML del mapping QDim (NS)
			String path = "C:/Users/mario.rossi/Documents/Quantrix/Modelli/XBRL/GAAP Italia/2015-12-14/QDim";
			
			converter.mappingDoc = converter.readXMLQDimFile(path, "mapping.xml");
			converter.reportDoc = converter.readXMLQDimFile(path, "report.xml");
			String filePath = null;
			String instancePath = null;
			boolean test = true;
			
			//Lettura del XBRL
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle("Seleziona l'istanza XBRL da trasformare");
			
			int returnVal = fc.showOpenDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();

				instancePath = file.getAbsolutePath();
				// The output keeps the input name and adds ".xml", so a.xbrl becomes a.xbrl.xml.
				filePath = file.getAbsolutePath()+".xml";
			} else {
				// Leaves both paths null, so nothing below runs.
				test=false;
			}
			
			if (test == true) {
				//Lettura del XML
				converter.readXBRLInstanceFile(instancePath);
			
				//Trasforma XBRL in XML per QDim
				converter.transformXBRLInstance(filePath);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		  }

	}

}

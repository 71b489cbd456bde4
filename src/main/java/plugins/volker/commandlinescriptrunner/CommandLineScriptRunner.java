/*
 * Runs a JavaScript file described by a job.xml in the working directory: the job gives a type, a
 * title, the script path and named parameters. run reads the job first, then rewrites the script,
 * then evaluates it with Nashorn, and the three steps share the instance fields. Rewriting strips
 * the script's own PARAMETER START/END block and puts in its place one built from the job's
 * values, behind a compatibility loader.
 */
package plugins.volker.commandlinescriptrunner;

import icy.plugin.abstract_.PluginActionable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommandLineScriptRunner extends PluginActionable {

	/**
	 * Relative name, so it is resolved against the process's working directory.
	 */
	public static final String fileName = "job.xml";

	private String type;
	private String title;
	private String path;
	private String[] parameterNames;
	private String[] parameterValues;
	private String script;

	@Override
	public void run() {
		// Must come first: it fills path and the parameter arrays that the next two calls read.
		readJobDescription();
		try {
			readAndModifyScript();
			runScript();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readAndModifyScript() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(path));
		script = "";
		boolean isInParameterSection = false;
		// drop the script's own parameter section, it is replaced by the job's values
		for (String line : lines) {

			// Matched with contains, so any line holding the marker counts; both marker lines are
			// dropped, and a START with no END drops the rest of the file.
			if (line.contains("PARAMETER START")) {
				isInParameterSection = true;
				continue;
			}

			if (line.contains("PARAMETER END")) {
				isInParameterSection = false;
				continue;
			}

			if (!isInParameterSection)
				script += line + "\n";
		}

		String parameterSection = "// PARAMETER START\n";
		int index = 0;
		for (String parameterName : parameterNames) {
			// The XML text goes in verbatim as JavaScript source: a parameter radius with text 5
			// becomes "var radius = 5;", so string values need quotes inside the XML.
			parameterSection += "var " + parameterName + " = " + parameterValues[index] + ";\n";
			index++;
		}
		parameterSection += "// PARAMETER END\n";

		// Wrapped in try so the script still runs when this load fails.
		String nashornSection = "try {\n" + "load(\"nashorn:mozilla_compat.js\");\n" + "} catch (e) {\n"
				+ "   // ignore the exception - perhaps we are running on Rhino!\n" + "}\n";

		// Final order is loader block, job parameters, then the script body.
		script = nashornSection + parameterSection + script;

	}

	private void runScript() {
		System.out.println("executing " + type + ": " + title);
		NashornScriptEngineFactory fact = new NashornScriptEngineFactory();
		ScriptEngine jsEngine = fact.getScriptEngine(getClass().getClassLoader());
		if (jsEngine == null) {
			System.err.println("Unable to use ScriptEngine with JavaScript.");
			return;
		}

		try {
			jsEngine.eval(script);
			System.out.println("FINISHED " + type + ": " + title);
		} catch (ScriptException ex) {
			// Counted in the combined script, so it is shifted by the 5 loader lines plus the
			// parameter lines.
			System.err.println("Line : " + ex.getLineNumber() + "\n");
			System.err.println(ex.getMessage());
		}

	}

	private void readJobDescription() {
		File jobFile = new File(fileName);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		try {
			// External entities are off, so the parser does not fetch files or URLs named in the
			// job.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(jobFile);
			doc.getDocumentElement().normalize();

			type = doc.getDocumentElement().getAttribute("type");
			title = doc.getDocumentElement().getAttribute("title");
			// Only the first path element is used, with its text taken unchanged, surrounding
			// whitespace included.
			path = doc.getDocumentElement().getElementsByTagName("path").item(0).getTextContent();

			NodeList elementsByTagName = doc.getDocumentElement().getElementsByTagName("parameter");
			int nrOfParameters = elementsByTagName.getLength();
			parameterNames = new String[nrOfParameters];
			parameterValues = new String[nrOfParameters];

			// Names and values share index i, keeping them paired for the script rewrite.
			for (int i = 0; i < elementsByTagName.getLength(); i++) {
				Element item = (Element) elementsByTagName.item(i);
				parameterNames[i] = item.getAttribute("name");
				parameterValues[i] = item.getTextContent();
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}

/*
 * Reads the report, table and field layout out of an integration's XML attachments, and writes the
 * XML index that lists the CSV files of a package. getReport fetches the integration's
 * attachments, keeps the ".xml" ones that have a url, and lets parse merge each one into a single
 * map. That map and each report's table map are keyed by lower-cased code. createXML builds a
 * package element with one file entry per non-empty CSV and serializes it to a string. Both paths
 * get their parser from newBuilder.
 */
package kd.epm.eb.business.rpa;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

/**
 * Reads the JQ interface definition (the XML attachment of an integration) and writes the XML
 * index of an interface package.
 * <p>
 * The definition lists reports, their tables and each table's fields:
 * {@code <report code=".." name=".."><table code=".." name=".." float="true"><field code=".."/>}.
 */
public class RpaXmlOperatorHelper {

    /**
     * Attachment panel key passed to AttachmentServiceHelper to pick which attachments of the
     * integration record are read.
     */
    private static final String ATTACH_KEY = "attachmentpanelap";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private RpaXmlOperatorHelper() {
    }

    /** The reports of the integration's definition, keyed by lower-case report code. */
    public static Map<String, JQReport> getReport(long integrationId) {
        Map<String, JQReport> reports = new LinkedHashMap<>();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(RpaConstants.ENTITY_INTEGRATION, integrationId, ATTACH_KEY);
        for (Map<String, Object> attachment : attachments) {
            // String.valueOf turns a missing name into "null", which fails the ".xml" check, so
            // such an attachment is skipped. Lower-casing with Locale.ENGLISH lets "DEF.XML" match
            // as well.
            String name = String.valueOf(attachment.get("name")).toLowerCase(Locale.ENGLISH);
            Object url = attachment.get("url");
            if (!name.endsWith(".xml") || url == null) {
                continue;
            }
            // The stream is closed by try-with-resources. Any read or parse failure aborts the
            // whole call with the file name in the message, so reports gathered from earlier
            // attachments are not returned.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.toString())) {
                parse(newBuilder().parse(in), reports);
            } catch (Exception e) {
                throw new IllegalStateException("JQ definition cannot be read: " + name, e);
            }
        }
        return reports;
    }

    private static void parse(Document doc, Map<String, JQReport> reports) {
        NodeList reportNodes = doc.getElementsByTagName("report");
        for (int i = 0; i < reportNodes.getLength(); i++) {
            Element reportEl = (Element) reportNodes.item(i);
            JQReport report = new JQReport();
            report.setCode(reportEl.getAttribute("code"));
            report.setName(reportEl.getAttribute("name"));
            // getElementsByTagName returns every descendant with that tag, not only direct
            // children, so tables and fields are found at any depth below their parent.
            NodeList tableNodes = reportEl.getElementsByTagName("table");
            for (int j = 0; j < tableNodes.getLength(); j++) {
                Element tableEl = (Element) tableNodes.item(j);
                JQTable table = new JQTable();
                table.setCode(tableEl.getAttribute("code"));
                table.setName(tableEl.getAttribute("name"));
                // Boolean.parseBoolean gives true only for "true" in any case; a missing attribute
                // or any other text counts as not float.
                table.setFloat(Boolean.parseBoolean(tableEl.getAttribute("float")));
                NodeList fieldNodes = tableEl.getElementsByTagName("field");
                for (int k = 0; k < fieldNodes.getLength(); k++) {
                    table.getFields().add(((Element) fieldNodes.item(k)).getAttribute("code"));
                }
                // A second table with the same code in the same report, ignoring case, replaces
                // the first one under that key.
                report.getTables().put(table.getCode().toLowerCase(Locale.ENGLISH), table);
            }
            // Reports with the same lower-cased code, within one file or across attachments,
            // overwrite each other, and the last one parsed wins. LinkedHashMap keeps the order in
            // which codes were first inserted.
            reports.put(report.getCode().toLowerCase(Locale.ENGLISH), report);
        }
    }

    /** The XML index of a package: one entry per table code with its CSV file name. */
    public static String createXML(long integrationId, Map<String, Pair<String, StringBuilder>> csvFileMap) {
        try {
            Document doc = newBuilder().newDocument();
            Element root = doc.createElement("package");
            root.setAttribute("integration", String.valueOf(integrationId));
            doc.appendChild(root);
            for (Map.Entry<String, Pair<String, StringBuilder>> entry : csvFileMap.entrySet()) {
                // Entries whose builder is null or empty are left out of the index. For example,
                // {"t1" -> ("A", "x,y"), "t2" -> ("B", "")} produces only file table="t1"
                // name="A.csv".
                if (entry.getValue().getRight() == null || entry.getValue().getRight().length() == 0) {
                    continue;
                }
                Element file = doc.createElement("file");
                file.setAttribute("table", entry.getKey());
                file.setAttribute("name", entry.getValue().getLeft() + ".csv");
                root.appendChild(file);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Output goes to a StringWriter, so this only sets the encoding named in the XML
            // declaration. Whoever turns the string into bytes must use GBK to match it.
            transformer.setOutputProperty(OutputKeys.ENCODING, "GBK");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("package index cannot be written", e);
        }
    }

    /**
     * A new factory is built on each call. Because DOCTYPE declarations are disallowed, a
     * definition that contains one fails in parse, and getReport reports that failure as an
     * IllegalStateException.
     */
    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}

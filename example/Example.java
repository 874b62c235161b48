// Example program of the library; README says how to run it against the stand-in.
import com.melritia.Melritia;
import com.melritia.api.NObject;
import com.melritia.api.NType;

/**
 * Uses .NET classes from Java: it parses an XML order and counts its items, builds a string with
 * StringBuilder, and calls a static Math method.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // This must run before XmlDocument is created, because that type is in System.Xml.
        Melritia.reference("System.Xml");
        NObject document = Melritia.New("System.Xml.XmlDocument");
        document.invoke("LoadXml", "<order><item price='2.5'/><item price='4'/></order>");
        NObject items = document.invoke("SelectNodes", "//item");
        // The XPath "//item" matches both item elements, so Count is 2.
        System.out.println("Items in the order: " + items.get("Count"));

        NObject text = Melritia.New("System.Text.StringBuilder", "Total", 32);
        text.invoke("Append", ": ");
        // Java adds the numbers first, so a single double, 6.5, is appended.
        text.invoke("Append", 2.5 + 4);
        System.out.println(text.invoke("ToString") + " (" + text.get("Length") + " characters)");

        NType math = Melritia.getType("System.Math");
        // The static method is called on the type, not on an instance. It returns 4.
        System.out.println("Larger price: " + math.invoke("Max", 2.5, 4.0));
    }
}

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import fuck_you.DigestSink;
import fuck_you.HtmlPageDialog;
import fuck_you.ListenerInputStream;

/**
 * Prints the SHA-256 of a file, read through a ListenerInputStream, then shows a page in an
 * HtmlPageDialog titled with the file's name. Arguments: FILE URL.
 */
public class DigestExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        ListenerInputStream in = new ListenerInputStream(new FileInputStream(file));
        in.addListener(new DigestSink(md));
        in.drain();
        in.close();
        System.out.println(HexFormat.of().formatHex(md.digest()));
        new HtmlPageDialog(file.getName(), args[1], 600, 400).show();
    }
}

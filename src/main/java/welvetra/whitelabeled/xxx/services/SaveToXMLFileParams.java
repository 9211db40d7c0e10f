/*
 * Bundles the target file and the text that SaveToXMLFileAsynkTask writes into it.
 */
package welvetra.whitelabeled.xxx.services;

import java.io.File;

public class SaveToXMLFileParams {
    public File file;
    public String input;

    public SaveToXMLFileParams(File file, String input) {
        this.file = file;
        this.input = input;
    }
}

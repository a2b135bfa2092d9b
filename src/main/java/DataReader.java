import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data file in DataInputStream order. Past the end readByte and readInt answer -1 and
 * readString an empty string.
 */
public class DataReader {
    private DataInputStream input;

    public DataReader(InputStream stream) {
        this.input = new DataInputStream(stream);
    }

    /**
     * Any IOException, not only the end of the data, gives -1, which is also what a stored byte
     * 0xFF reads as.
     */
    public byte readByte() {
        try {
            return this.input.readByte();
        } catch (IOException e) {
            return -1;
        }
    }

    public int readInt() {
        try {
            return this.input.readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    public String readString() {
        try {
            // Expects the two-byte length that DataOutputStream.writeUTF writes before the text.
            return this.input.readUTF();
        } catch (IOException e) {
            return "";
        }
    }
}

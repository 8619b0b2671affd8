import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dynamic marking embedded in an Enigma Notelist file.
 *
 */
public class Dynamic {
	public int stf;
	public int type;
	
	/**
	 * Creates a Dynamic object from a line of text stored in an Enigma Notelist file.
	 * @param notelistLine
	 *      a line from an Enigma Notelist file representing a dynamic
	 */
	public Dynamic(String notelistLine){
		// find() accepts the pattern anywhere in the line. When it is absent, stf and type stay 0,
		// and a digit run too long for an int throws NumberFormatException.
		Pattern p = Pattern.compile("D stf=(\\d+) dType=(\\d+)");
		Matcher result = p.matcher(notelistLine);
		if(result.find()){			
			stf = Integer.parseInt(result.group(1));
			type = Integer.parseInt(result.group(2));
		}
	}
}

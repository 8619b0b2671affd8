/**
 * Parses a rest line entirely through the Note constructor, which needs a leading 'R'.
 */
public class Rest extends Note {
	boolean isRest = true;
	
	public Rest(String notelistLine) {
		super(notelistLine);
	}

}

/**
 * Parses a grace-note line entirely through the Note constructor.
 */
public class GraceNote extends Note {
	boolean isGraceNote = true;
	
	public GraceNote(String notelistLine) {
		super(notelistLine);
	}

}

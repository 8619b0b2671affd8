/**
 * Stores a notelist comment line with its first '%' removed.
 */
public class Comment {
	
	String commentString;
	
	public Comment(String notelistLine){
		commentString = notelistLine.replaceFirst("%", "");
	}
}

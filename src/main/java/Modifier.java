/**
 * Holds one modifier code and a data value; Note always passes data 0.
 */
public class Modifier {
	
	public int modCode;
	public int data;
	
	public Modifier(int amodCode, int adata){
		modCode = amodCode;
		data = adata;
	}

}

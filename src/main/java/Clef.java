/**
 * Plain holder for a clef's sign, staff line and octave shift.
 */
public class Clef {
	public String sign;
	public int line;
	public int octaveChange;
	
	public Clef(String asign, int aline, int aoctaveChange){
		sign = asign;
		line = aline;
		octaveChange = aoctaveChange;
	}
}

/*
 * Keeps a static list of compiled patterns and reports whether any of them is found in an input
 * string.
 */
package biz.elberio.block;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IBRegEx {
	/**
	 * Static, so add and clear on any instance change the list that every instance sees.
	 */
	private static ArrayList<Pattern> data = new ArrayList<Pattern>();
	   
	public boolean add(String o) {
		Pattern pattern = Pattern.compile(o);		
	    return data.add(pattern);
	}
	      
	public void clear() {
	       
	    data.clear();
	}
      
	/**
	 * Stops at the first pattern found anywhere in the input, in insertion order; an empty list
	 * returns false.
	 */
	public boolean find(String input) {
		        
	    Iterator it = data.iterator();
	    Pattern regex = null;   
	    boolean ret = false;
	    Matcher matcher;
        
        while(it.hasNext()) {
        	regex = (Pattern)it.next();
        	matcher = regex.matcher(input);	        	
		    ret = matcher.find();
	
		    if( ret )
		    	break;
        	}
        
        return ret;
    }
     
	public static void main(String[] args) {
		IBRegEx regEx = new IBRegEx();
		
		regEx.add("성인.*광고");
		regEx.add("신용.*대출");
		
		// The second pattern matches here because .* spans the characters between its two words,
		// so the line prints.
		if(regEx.find("신용관광대출")) {
			System.out.println("asdf");
		};
	}
	
}

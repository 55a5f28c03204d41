package org.selvinex.magellan.dataflow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptorAnalyzer {
	
	/*get the number of argument of an invoke instruction, 
	 * based on the string of the insnNode's desc*/
	public static int getInputNum(String descriptor) {
		int number = 0;
		
		Pattern inputPattern = Pattern.compile("\\(.*\\)");
		Matcher inputMatcher = inputPattern.matcher(descriptor);
		if(inputMatcher.find()) {
			String inputString = inputMatcher.group();
			System.out.println("inputString: " + inputString);
			
			Pattern objectPattern = Pattern.compile("L[^;]*;");
			Matcher objectMatcher = objectPattern.matcher(inputString);

			while(objectMatcher.find()) {
				number ++;
				String objectString = objectMatcher.group();
				System.out.println("objectString: " + objectString);
				// The matcher still scans the original text, so repeated object types are each
				// counted.
				inputString = inputString.replace(objectString, "");
			}
			System.out.println("replaced inputString: " + inputString);
			// an array marker belongs to the type after it and counts no argument of its own
			inputString = inputString.replace("[", "");

			// the remaining characters include the two parentheses
			number += inputString.length();
			// E.g. two String arguments leave "()": 2 + 2 - 2 = 2; "(IJ)" gives 0 + 4 - 2 = 2.
			return number - 2;
			
		}
		return 0;
		
	}
	
	public static void main(String[] args) {
		int number = DescriptorAnalyzer.getInputNum("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
		System.out.println("result: " + number);
	}
}

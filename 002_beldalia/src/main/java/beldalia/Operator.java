/*
 * Provides a fixed table of operators. Each pairs its text with flags for which directory is
 * copied from and which directory has its excluded files deleted. A '>' copies from directory 1
 * and a '<' from directory 2. A D on the left or right marks deletion in directory 1 or 2.
 */
package beldalia;

public class Operator {
	
	/**
	 * The surrounding spaces are part of each operator's text. For example, " D<> " copies both
	 * ways and deletes excluded files in directory 1.
	 */
	public static final Operator[] SPLIT_OPERATORS = new Operator[] {
		new Operator(" > ",   true,  false, false, false),
		new Operator(" <> ",  true,  true,  false, false),
		new Operator(" < ",   false, true,  false, false),
		new Operator(" >D ",  true,  false, false, true),
		new Operator(" D< ",  false, true,  true,  false),
		new Operator(" D<> ", true,  true,  true,  false),
		new Operator(" D<>D ",true,  true,  true,  true),
		new Operator(" <>D ", true,  true,  false, true) 
	};
	
	public String operator;
	public boolean copyFrom1;
	public boolean copyFrom2;
	public boolean deleteSynchronizationExcludedFiles1;
	public boolean deleteSynchronizationExcludedFiles2;
	
	/**
	 * The constructor is private, so only the entries in SPLIT_OPERATORS exist.
	 */
	private Operator(String poperator, boolean pcopyFrom1, boolean pcopyFrom2, boolean pdeleteSynchronizationExcludedFiles1, boolean pdeleteSynchronizationExcludedFiles2) {
		operator = poperator;
		copyFrom1 = pcopyFrom1;
		copyFrom2 = pcopyFrom2;
		deleteSynchronizationExcludedFiles1 = pdeleteSynchronizationExcludedFiles1;
		deleteSynchronizationExcludedFiles2 = pdeleteSynchronizationExcludedFiles2;
	}
	
	@Override
	public String toString() {
		return operator;
	}
}

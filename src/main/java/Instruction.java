/*
 * Records one executed instruction: its address, full path, a display name cut to its last 25
 * characters, and its tokens with their source lines. Tokens added singly record their own line,
 * while a bulk add records -1 instead. The string form joins each token type's rendering of its
 * token.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** class to represent a program instruction */
public class Instruction {

	private static final int MAX_LEN = 25;
	private final int address;
	private final String fullFileName;
	private final String formattedFileName;
	private List<TokenInstance> tokens = new ArrayList<>();
	private Set<Integer> lineNumbers = new HashSet<>();
	
	public Instruction(int address, String fullPath, String fileName) {
		fullFileName = fullPath;
		// A 30-character name becomes "..." plus its last 25 characters, 28 characters in all.
		if (fileName.length() > MAX_LEN) {
			fileName = "..." + fileName.substring(fileName.length() - MAX_LEN);
		}
		formattedFileName = fileName;
		this.address = address;
	}
	
	public int getAddress() {
		return address;
	}
	
	public void setTokens(List<TokenInstance> tokens) {
		this.tokens = tokens;
	}
	
	public void addToken(TokenInstance token) {
		tokens.add(token);
		lineNumbers.add(token.getLineNumber());
	}
	
	public void addTokens(Collection<TokenInstance> tokens) {
		this.tokens.addAll(tokens);
		lineNumbers.add(-1);
	}
	
	public List<TokenInstance> getTokens() {
		return tokens;
	}
	
    public String getFullFileName() {
        return fullFileName;
    }

	public String getFormattedFileName() {
		return formattedFileName;
	}
	
	public String getLineNumbers() {
		// Needs at least one recorded line, since next() on an empty set throws; one line gives
		// e.g. "12", several give the set's form such as "[12, -1]".
		return lineNumbers.size() > 1 ? lineNumbers.toString() : lineNumbers.iterator().next() + "";
	}
	
	@Override
	public String toString() {
		return getTokensString(tokens);
	}
	
	public static String getTokensString(Collection<TokenInstance> tokens) {
		StringBuilder b = new StringBuilder();
		for (TokenInstance inst : tokens)
			b.append(inst.getTokenType().getStringRepresentation(inst));
		return b.toString();
	}
}

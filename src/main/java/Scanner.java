import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/** class to split the stream into tokens */
public class Scanner {

	// characters that should be treated as part of string tokens
	private static final int[] ORDINARY_CHARS = {'_', ':', ',', '#', '/', '*', '\\', '<', '>', '?', '!', '.', '-', '[', ']', '+' };

	// characters that should break up words
	private static final int[] SEPERATOR_CHARS = { '(', ')', '{', '}', ',', ';'};

	private final Reader reader;
	private StringBuilder builder = new StringBuilder();
	private int lineNumber = 1;
	private int curTokenLineNumber = 1;

	private int nextChar = -1;
	private Queue<String> retrievedTokens = new LinkedList<String>();

	static {
		// to use binary search
		Arrays.sort(ORDINARY_CHARS);
		Arrays.sort(SEPERATOR_CHARS);
	}

	public Scanner(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	public int getLineNumber() {
		return curTokenLineNumber;
	}
	
	private int eat(int lo, int hi) throws IOException {
		int ch;
		while ((ch = reader.read()) != -1 && ch >= lo && ch <= hi) {
			if (ch == '\n')
				lineNumber++;
		}
		return ch;
	}

	/**
	 * read up to the given character without any interpretation
	 */
	private void eatUntil(int untilCh) throws IOException {
		int ch;
		while((ch = reader.read()) != -1 && ch != untilCh) {
			if (ch == '\n')
				lineNumber++;
			builder.append((char)ch);
		}
	}

	public String nextToken() throws IOException {

		// there could be multiple tokens if have seen a comment
		if (!retrievedTokens.isEmpty())
			return retrievedTokens.remove();

		builder.setLength(0);
		// we saw a short circuited token
		if (nextChar > 32) {
			builder.append((char)nextChar);
			nextChar = -1;
			return builder.toString();
		}
		
		// Skips control characters and spaces, counting newlines on the way.
		int ch = eat(0, 32/* as in ' ' */);

		if (ch == -1)
			return null;
		// reset the line number so that we get the right line number assigned after we chomp the whitespace
		curTokenLineNumber = lineNumber;
		
		do {
			// A newline that ends the token is counted here, since curTokenLineNumber was already
			// set.
			if (ch == '\n')
				lineNumber++;

			if (ch <= 32)
				break;
			// we have a per-def quoted string, not interpreted
			if (ch == '\'' || ch == '"') {
				builder.append((char)ch);
				// Quoted text keeps every character up to the matching quote, including newlines.
				eatUntil(ch);
				builder.append((char)ch);
				break;
			}
			
			if (Arrays.binarySearch(SEPERATOR_CHARS, ch) >= 0) {
				nextChar = ch;
				break;
			}

			// A comment queues the word built so far and its own tokens, so the queue is read next.
			if (skipComments(ch))
				return nextToken();
			if (Character.isAlphabetic(ch) || Character.isDigit(ch) || Arrays.binarySearch(ORDINARY_CHARS, ch) >= 0) {
				builder.append((char)ch);
			}
		} while((ch = reader.read()) != -1);
		
		// Input made only of ignored characters gives no token, so scanning goes on.
		if (builder.length() == 0)
			return nextToken();

		return builder.toString();
	}

	/**
	 * @param ch - character that we just read
	 * @return true if we parsed a comment
	 * @throws IOException
	 */
	private boolean skipComments(int ch) throws IOException {
		int length = builder.length();
		if (length > 0 && builder.charAt(length - 1) == '/')
			switch (ch) {
			case '/': // eat up the current line
				if (length > 1)
					retrievedTokens.add(builder.substring(0, length - 1));
				builder.setLength(0);
				eatUntil('\n');
				
				// chop off the last \r if we are on windows
				int lastIndex = builder.length() - 1;
				if (lastIndex >= 0 && builder.charAt(lastIndex) == '\r')
					builder.setLength(lastIndex);
				
				// The newline eaten by eatUntil is not counted there since it stops before it, so
				// it is counted here.
				lineNumber++;
				// A comment becomes the token sequence COMMENT ( "text" ) ; so the parser sees it
				// as an ordinary statement.
				retrievedTokens.add("COMMENT");
				retrievedTokens.add("(");
				retrievedTokens.add('"' + builder.toString().trim() + '"');
				retrievedTokens.add(")");
				retrievedTokens.add(";");
				return true;
			case '*': // /* ... */
				if (length > 1)
					retrievedTokens.add(builder.substring(0, length - 1));
				builder.setLength(0);
				ch = reader.read(); // first character after the star

				boolean didFindStar = false;
				while(ch != -1 && (!didFindStar || ch != '/')) {
					didFindStar = ch == '*';
					
					builder.append((char)ch);
					
					if (ch == '\n')
						lineNumber++;
					
					ch = reader.read();
				}
				// chop off the closing '*', which an unclosed comment at the end of input lacks
				if (ch != -1)
					builder.setLength(builder.length()-1);
				retrievedTokens.add("COMMENT");
				retrievedTokens.add("(");
				retrievedTokens.add('"' + builder.toString().trim() + '"');
				retrievedTokens.add(")");
				retrievedTokens.add(";");
				return true;
			}
		return false;
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

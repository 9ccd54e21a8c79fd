import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** class to take a program and return the list of tokens from the program text */
public class Parser {

	private boolean ignoreCStuff = true;

	public void keepCStuff() {
		ignoreCStuff = false;
	}

	public List<TokenInstance> parse(Reader reader) throws IOException {
		Scanner tokenizer = new Scanner(reader);

		String tokenStr;
		List<TokenInstance> list = new ArrayList<TokenInstance>();
		boolean inMain = false;
		int cFuncDepth = 0;
		boolean inCStatement = false;
		while ((tokenStr = tokenizer.nextToken()) != null) {
			TokenInstance result = TokenType.getToken(tokenStr);
			if (result == null) {
				result = new TokenInstance(TokenType.STRING, tokenStr);
				// Words that match no token type become plain STRING tokens, with newline and tab
				// escaped in aux for display.
				result.setFlag(false);
				result.setAux(tokenStr.replace("\n", "\\n").replace("\t", "\\t"));
			}
			// if the user does not want us to show the C code, don't bother processing the code block
			if (ignoreCStuff) {
				switch (result.getTokenType()) {
				// While C code is hidden, a C type word starts a C statement and every token is
				// skipped until a semicolon or brace ends it.
				case SEMI:
					inCStatement = false;
					break;
				case C_TYPE:
					inCStatement = true;
					continue;
				case MAIN_FUNC:
					inMain = true;
					inCStatement = false;
					break;
				case LCB:
					cFuncDepth++;
					inCStatement = false;
					break;
				case RCB:
					// Leaving the outermost brace of main ends main; depth counts every brace, not
					// only main's.
					if (--cFuncDepth == 0)
						inMain = false;
					inCStatement = false;
					break;
				default:
					// skip the rest of a C statement
					if (inCStatement)
						continue;
				}
			}

			// only keep tokens directly inside main or outside of any C block
			if ((inMain && cFuncDepth == 1) || (!inMain && cFuncDepth == 0)) {
				// The line number is taken after the token is read, so it is the line the token
				// began on.
				result.setLineNumber(tokenizer.getLineNumber());
				list.add(result);
			}
		}
		return list;
	}
}

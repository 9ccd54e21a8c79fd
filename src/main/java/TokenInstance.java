/**
 * Holds one lexed token: its type, parsed value and source line, plus an aux object and flag that
 * TokenType reads when printing the token back as text.
 */
public class TokenInstance {
    private TokenType tokenType;
    private Object value;
    private int lineNumber;
    private boolean flag = false;
    private Object aux;
    
    public TokenInstance(TokenType token, Object value) {
        this.tokenType = token;
        this.value = value;
    }

    public void setAux(Object aux) {
        this.aux = aux;
    }

    public Object getAux() {
        return aux;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public Object getValue() {
        return value;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        // Debug form such as {INT, 42}; the value part is left out when it is null, as it is for
        // keyword tokens.
        return "{" + (tokenType == null ? "" : tokenType.toString()) + (value == null ? "" : (", " + value
            .toString())) + "}";
    }
}

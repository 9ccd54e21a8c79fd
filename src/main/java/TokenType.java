// Token: either an operator from the instruction set
// or certain auxiliary symbols.
public enum TokenType { 
  // instructions (keywords)
  START_MACHINE,
  STOP_MACHINE,
  JUMP,
  JUMP_GT,
  JUMP_LT,
  JUMP_GE,
  JUMP_LE,
  JUMP_EQ,
  JUMP_NE,
  JUMPA,
  CALL,
  CALLA,
  RETURN,
  /**
   * Any text ending in a colon is a label definition. The value keeps the name without the colon,
   * so "loop:" gives "loop", and the printed form adds the colon back.
   */
  LABEL_DEF {
    @Override
    protected TokenInstance match(String text) {
      if (text.endsWith(":")) {
        return new TokenInstance(LABEL_DEF, text.substring(0, text.length() - 1));
      }
      return null;
    }

    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return instance.getValue().toString() + ":";
    }
  },
  CMP,
  MOV,
  DECR,
  INCR,
  ADD,
  SUB,
  MUL,
  DIV,
  REM,
  SHR,
  SHL,
  AND,
  OR,
  XOR,
  NEG,
  DROP,
  POP,
  PUSH,
  BREAKPOINT,
  DUMP,
  PRINT_TEST_RESULTS,
  TEST,
  TEST_OUT,
  MARK,
  /**
   * The four arithmetic symbols match their bare character but print padded with spaces, so joined
   * tokens read as "a - b".
   */
  PREPROCESS_MINUS("-") {
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return " - ";
    }
  },
  PREPROCESS_PLUS("+") {
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return " + ";
    }
  },
  PREPROCESS_MUL("*") {
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return " * ";
    }
  },
  PREPROCESS_DIV("/") {
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return " / ";
    }
  },
  FAILED_TESTS_COUNT,
  PASSED_TESTS_COUNT,
  
  // comments from tests
  COMMENT,
  
  // operands
  IMM,
  IND,
  INDD,
  ADDR,
  IN,
  OUT,
  
  BEGIN_LOCAL_LABELS,
  END_LOCAL_LABELS,
  
  // keywords
  STACK,
  STARG,
  FPARG,
  LOCAL,
  LABEL,
  FP,
  SP,
  
  // operators
  LP("("), RP(")"), SEMI(";"),
  /**
   * Prints with a trailing space so operand lists read as "a, b".
   */
  COMMA(",") {
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return ", ";
    } 
  },
  
  // other tokens
  INT {
    @Override
    protected TokenInstance match(String text) {
      try {
        TokenInstance tokenInstance = new TokenInstance(this, Integer.parseInt(text));
        tokenInstance.setAux(text);
        return tokenInstance;
      } catch (NumberFormatException e1) {
        return null;
      }
    }
    
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return instance.getAux().toString();
    }
  },
  /**
   * Reached for numbers only when INT failed, because getToken tries types in declaration order;
   * "3" becomes INT and "3.5" becomes DOUBLE.
   */
  DOUBLE {
    @Override
    protected TokenInstance match(String text) {
      try {
        TokenInstance tokenInstance = new TokenInstance(this, Double.parseDouble(text));
        tokenInstance.setAux(text);
        return tokenInstance;
      } catch (NumberFormatException e1) {
        return null;
      }
    }
    
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return instance.getAux().toString();
    }
  },
  CHAR {
    @Override
    protected TokenInstance match(String text) {
        if (text.startsWith("'") && text.endsWith("'")) {
          char ch = 0;
          // Length 3 is a plain character between quotes; length 4 is a backslash escape. Any
          // other length, or an escape not listed below such as '\x', leaves ch as 0.
          switch(text.length()) {
            // common character (a, b ...)
            case 3: {
              ch = text.charAt(1);
              break;
            }
            // special chars (\t ...)
            case 4: {
              if (text.charAt(1) == '\\') {
                if (text.charAt(2) == 'n') {
                  ch = '\n';
                  break;
                }
                if (text.charAt(2) == 't') {
                  ch = '\t';
                  break;
                }
                if (text.charAt(2) == '\\') {
                  ch = '\\';
                  break;
                }
                if (text.charAt(2) == 'r') {
                  ch = '\r';
                  break;
                }
                if (text.charAt(2) == '"') {
                  ch = '\"';
                  break;
                }
              }
              break;
            }
            default:
              break;
          }
          TokenInstance tokenInstance = new TokenInstance(this, ch);
          // Aux re-escapes newline and tab, so the printed form stays on one line: ch '\n' gives
          // aux as the two characters backslash and n.
          tokenInstance.setAux(String.valueOf(ch).replace("\n", "\\n").replace("\t", "\\t"));
          return tokenInstance;
        }
        return null;
    }

    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return "\'" + instance.getAux() + "\'";
    }
  },
  STRING {
    @Override
    protected TokenInstance match(String text) {
      if (text.startsWith("\"") && text.endsWith("\"")) {
        // Strips only the outer quotes; inner text is kept as written.
        String value = text.substring(1, text.length() - 1);
        TokenInstance tokenInstance = new TokenInstance(this, value);
        // The flag marks a quoted literal, and getStringRepresentation wraps aux in quotes only
        // when it is set.
        tokenInstance.setFlag(true);
        tokenInstance.setAux(value.replace("\n", "\\n").replace("\t", "\\t"));
        return tokenInstance;
      }
      return null;
    }
    
    @Override
    public String getStringRepresentation(TokenInstance instance) {
      if (instance.getFlag()) {
        return "\"" + instance.getAux() + "\"" ;
      }
      // An instance without the flag prints its aux bare, with no quotes.
      return instance.getAux().toString();
    }
  },
  NOP,
  HALT,
  SHOW,
  
  /**
   * Matched by the exact text "#include", not by the constant name.
   */
  INCLUDE("#include"),
  
  // C keywords
  DEFINE("#define"),
  C_TYPE {
    @Override
    protected TokenInstance match(String text) {
      // The value is the type keyword itself, which is also what gets printed.
      switch(text) {
        case "short":
        case "int":
        case "long":
        case "float":
        case "char":
        case "void":
          return new TokenInstance(this, text);
        default:
          return null;
      }
    }

    @Override
    public String getStringRepresentation(TokenInstance instance) {
      return instance.getValue().toString();
    }
  },
  MAIN_FUNC("main"),
  LCB("{"),
  RCB("}"),
  TYPEDEF("typedef");
  
  /**
   * Literal source text for constants built with an argument; null means the constant name itself
   * is the text to match and print.
   */
  private String val = null;
  
  private TokenType() {
  }
  
  private TokenType(String val) {
    this.val = val;
  }

  protected TokenInstance match(String text) {
    // Without val the text must equal the constant name exactly, case included, so "JUMP" matches
    // but "jump" does not; with val it must equal val. Such tokens carry a null value.
    if ((val == null && text.equals(this.name())) || (val != null && val.equals(text))) {
      return new TokenInstance(this, null);
    }
    return null;
  }
  
  /**
   * Tries each constant in declaration order and returns the first match, so order settles
   * overlaps: "5" is INT, not DOUBLE, and "MOV:" passes MOV and becomes LABEL_DEF. Returns null
   * when nothing matches.
   */
  static TokenInstance getToken(String text) {
    for (TokenType token : values()) {
     TokenInstance match = token.match(text);
     if (match != null) {
       return match;
     }
    }
    return null;
  }

  /**
   * Default printing mirrors the default match: val if set, otherwise the constant name.
   */
  public String getStringRepresentation(TokenInstance instance) {
    return val == null ? this.name() : val;
  }
}

package unnamed;

/**
 * Tokenizer for script source. {@link #nextToken} returns an integer token
 * type; identifiers, numbers and strings also set {@link #tokenValue}.
 *
 * <p>Lexical rules:
 * <ul>
 *   <li>Whitespace (space/tab/CR/LF) is skipped between tokens.</li>
 *   <li>{@code //} skips the rest of the input.</li>
 *   <li>Block comment open and close markers are returned as their own
 *       token types.</li>
 *   <li>Double- or single-quoted strings are unescaped for
 *       {@code \" \\ \n \r \t}.</li>
 *   <li>Identifiers start with a character from {@link #letters} and are
 *       matched against a fixed keyword set.</li>
 *   <li>Numbers become an {@code Integer} or, when they contain a dot, a
 *       {@link DecimalNumber}.</li>
 *   <li>Other single characters are returned as their character code;
 *       {@code {} increments the brace depth.</li>
 * </ul>
 *
 * <p>Pushback: {@link #pushBack} makes the next {@link #nextToken} call
 * return the last token again.
 */
public class Lexer {

  // Letters (any-case Latin) recognized as identifier-start characters.
  private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  // Letters + digits + underscore for continuation characters in identifiers.
  private static String identifierChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_";
  // EOF marker (matches InputStream.read()).
  private static int EOF = -1;

  private char[] source;

  /** The current token type. */
  public int tokenType;
  /** Optional token payload (String, Integer, or DecimalNumber). */
  public Object tokenValue;

  private int current = 0;
  private int position = 0;
  private int braceDepth = 0;
  private int lineNumber = 0;

  private boolean pushedBack;
  /**
   * Token text is collected here, so one token holds at most 1024 characters.
   */
  private char[] buffer = new char[1024];

  @Override
  public String toString() {
    return tokenValue + ":" + tokenType;
  }

  public Lexer() {
  }

  public Lexer(String source) {
    setSource(source);
  }

  public void setSource(String newSource) {
    source = newSource.toCharArray();
    // braceDepth and pushedBack are not reset by a new source.
    position = 0;
    current = 0;
  }

  private int readChar() {
    if (position < source.length) {
      return source[position++];
    }
    return EOF;
  }

  private int peekChar(int offset) {
    // position already points past the current character, so peekChar(0) is the current character
    // and peekChar(1) the one after it. For example, after reading 'a' from "ab", peekChar(1) is
    // 'b'.
    int index = position + offset - 1;
    if (index < source.length) {
      return source[index];
    }
    return EOF;
  }

  /**
   * Pull the next token off the stream. If a token was previously pushed
   * back, returns it again verbatim without re-scanning.
   */
  public int nextToken() {
    if (!pushedBack) {
      return scanToken();
    }
    pushedBack = false;
    // Only one level of pushback exists. tokenValue still holds the value from the last scan.
    return tokenType;
  }

  /** Make {@link #nextToken} re-emit the last-returned token. */
  public void pushBack() {
    pushedBack = true;
  }

  private int scanToken() {
    int bufferIndex = 0;

    // current 0 means nothing has been read yet; setSource resets it to 0.
    if (current == 0) {
      current = readChar();
    }

    // Cleared so that operator and punctuation tokens carry no value.
    tokenValue = null;

    // Skip whitespace.
    while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
      current = readChar();
    }

    // current is not advanced for end of input or ';', so every later call returns EOL again
    // until setSource.
    if (current == EOF) {
      tokenType = ChangeListener.EOL;
    } else if (current == ';') {
      // A semicolon yields the same token as the end of input.
      tokenType = ChangeListener.EOL;
    } else if (current == '/') {
      if (peekChar(1) == '/') {
        // Skip line comment to EOF then re-scan.
        while (current != EOF) {
          current = readChar();
        }
        // After skipping to the end, the rescans leave tokenType at EOL, so this call returns end
        // of input.
        scanToken();
        scanToken();
      } else if (peekChar(1) == '*') {
        // Both characters of the marker are consumed before returning.
        tokenType = 10010;
        current = readChar();
        current = readChar();
      } else {
        tokenType = ChangeListener.DIV;
        current = readChar();
      }
    } else if (current == '*' && peekChar(1) == '/') {
      tokenType = 10020;
      current = readChar();
      current = readChar();
    } else if (current == '"' || current == '\'') {
      int quoteType = current;
      current = readChar();
      while (current != EOF && current != quoteType) {
        if (current == '\\') {
          // peekChar(1) is the character after the backslash. The readChar here consumes it, and
          // the readChar below moves past it.
          switch (peekChar(1)) {
            case '"':
              buffer[bufferIndex++] = '"';
              readChar();
              break;
            case '\\':
              buffer[bufferIndex++] = '\\';
              readChar();
              break;
            case 'n':
              buffer[bufferIndex++] = '\n';
              readChar();
              break;
            case 'r':
              buffer[bufferIndex++] = '\r';
              readChar();
              break;
            case 't':
              buffer[bufferIndex++] = '\t';
              readChar();
              break;
            default:
              // Unknown escape — drop the backslash and let the next
              // char be re-processed on the next iteration.
              break;
          }
        } else {
          buffer[bufferIndex++] = (char) current;
        }
        current = readChar();
      }
      tokenValue = new String(buffer, 0, bufferIndex);
      // Skips the closing quote. An unterminated string ends at the end of input with the text
      // collected so far.
      current = readChar();
      tokenType = ChangeListener.STRING;
    } else if (letters.indexOf(current) >= 0) {
      // Identifier (and possibly keyword). Accumulate identifier
      // characters until the first non-identifier char, then look up a
      // fixed keyword table.
      while (identifierChars.indexOf(current) >= 0) {
        buffer[bufferIndex++] = (char) current;
        current = readChar();
      }
      tokenValue = new String(buffer, 0, bufferIndex);

      if (tokenValue.equals("if")) {
        tokenType = ChangeListener.IF;
      } else if (tokenValue.equals("then")) {
        tokenType = ChangeListener.THEN;
      } else if (tokenValue.equals("endif")) {
        tokenType = ChangeListener.ENDIF;
      } else if (tokenValue.equals("else")) {
        tokenType = ChangeListener.ELSE;
        // "else if" followed by a single space is read as one token.
        if (peekChar(0) == ' ' && peekChar(1) == 'i' && peekChar(2) == 'f') {
          tokenType = ChangeListener.ELSEIF;
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          tokenValue = new String(buffer, 0, bufferIndex);
        }
      } else if (tokenValue.equals("while")) {
        tokenType = ChangeListener.WHILE;
      } else if (tokenValue.equals("endwhile")) {
        tokenType = ChangeListener.ENDWHILE;
      } else if (tokenValue.equals("function")) {
        tokenType = ChangeListener.FUNCTION;
      } else if (tokenValue.equals("endfunction")) {
        tokenType = ChangeListener.ENDFUNCTION;
      } else if (tokenValue.equals("return")) {
        tokenType = ChangeListener.RETURN;
      } else if (tokenValue.equals("int")) {
        tokenType = ChangeListener.INT_DECL;
      } else if (tokenValue.equals("string")) {
        tokenType = ChangeListener.STRING_DECL;
      } else if (tokenValue.equals("var")) {
        tokenType = ChangeListener.VAR;
      } else if (tokenValue.equals("false")) {
        tokenType = ChangeListener.INT;
        tokenValue = new Integer(0);
      } else if (tokenValue.equals("true")) {
        tokenType = ChangeListener.INT;
        tokenValue = new Integer(1);
      } else if (tokenValue.equals("new")) {
        tokenType = ChangeListener.NEW;
      } else if (current == '(') {
        tokenType = ChangeListener.FUNC;
      } else if (current == '[') {
        tokenType = ChangeListener.ARRAY;
      } else {
        tokenType = ChangeListener.WORD;
      }
    } else if (current >= '0' && current <= '9') {
      // Numeric literal. Allow embedded `.` for decimals; a literal with
      // a dot becomes a decimal, otherwise an integer.
      while ((current >= '0' && current <= '9') || current == '.') {
        buffer[bufferIndex++] = (char) current;
        current = readChar();
      }
      String literal = new String(buffer, 0, bufferIndex);
      if (literal.indexOf('.') == -1) {
        tokenType = ChangeListener.INT;
        tokenValue = new Integer(Integer.parseInt(literal));
      } else {
        tokenType = ChangeListener.DECIMAL;
        tokenValue = DecimalNumber.parse(literal, 10);
      }
    } else {
      if (current == '+') {
        tokenType = ChangeListener.PLUS;
      } else if (current == '-') {
        tokenType = ChangeListener.MINUS;
      } else if (current == '*') {
        tokenType = ChangeListener.MULT;
      } else if (current == '/') {
        tokenType = ChangeListener.DIV;
      } else if (current == '%') {
        tokenType = ChangeListener.MOD;
      } else if (current == '>') {
        if (peekChar(1) == '=') {
          // The '=' is consumed here, and the readChar at the end then moves past the first
          // character.
          readChar();
          tokenType = ChangeListener.GE;
        } else {
          tokenType = ChangeListener.GT;
        }
      } else if (current == '<') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = ChangeListener.LE;
        } else {
          tokenType = ChangeListener.LT;
        }
      } else if (current == '=') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = ChangeListener.EQ;
        } else {
          tokenType = ChangeListener.ASSIGN;
        }
      } else if (current == '!') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = ChangeListener.NE;
        } else {
          tokenType = ChangeListener.NOT;
        }
      } else if (current == '|' && peekChar(1) == '|') {
        readChar();
        tokenType = ChangeListener.OR;
      } else if (current == '&' && peekChar(1) == '&') {
        readChar();
        tokenType = ChangeListener.AND;
      } else if (current == '.') {
        tokenType = ChangeListener.DOT;
      } else if (current == '}') {
        tokenType = 10125;
      } else {
        switch (current) {
          case '{':
            braceDepth++;
            break;
          case '}':
            braceDepth--;
            break;
          default:
            break;
        }

        // After a 9200 token the same token is returned again without
        // consuming the current character.
        if (tokenType == 9200) {
          return tokenType;
        }
        if (current == 65535) {
          tokenType = 9200;
        } else {
          tokenType = current;
        }
      }
      // Advances past the operator or punctuation character that was just classified.
      current = readChar();
    }
    return tokenType;
  }
}

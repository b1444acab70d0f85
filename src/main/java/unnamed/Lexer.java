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

    // current is not advanced for end of input or ';', so every later call returns 9300 again
    // until setSource.
    if (current == EOF) {
      tokenType = 9300;
    } else if (current == ';') {
      // A semicolon yields the same token as the end of input.
      tokenType = 9300;
    } else if (current == '/') {
      if (peekChar(1) == '/') {
        // Skip line comment to EOF then re-scan.
        while (current != EOF) {
          current = readChar();
        }
        // After skipping to the end, the rescans leave tokenType at 9300, so this call returns end
        // of input.
        scanToken();
        scanToken();
      } else if (peekChar(1) == '*') {
        // Both characters of the marker are consumed before returning.
        tokenType = 10010;
        current = readChar();
        current = readChar();
      } else {
        tokenType = 10800;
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
      tokenType = 9500;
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
        tokenType = 9700;
      } else if (tokenValue.equals("then")) {
        tokenType = 9875;
      } else if (tokenValue.equals("endif")) {
        tokenType = 9800;
      } else if (tokenValue.equals("else")) {
        tokenType = 9850;
        // "else if" followed by a single space is read as one token.
        if (peekChar(0) == ' ' && peekChar(1) == 'i' && peekChar(2) == 'f') {
          tokenType = 9851;
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          buffer[bufferIndex++] = (char) current;
          current = readChar();
          tokenValue = new String(buffer, 0, bufferIndex);
        }
      } else if (tokenValue.equals("while")) {
        tokenType = 10100;
      } else if (tokenValue.equals("endwhile")) {
        tokenType = 10200;
      } else if (tokenValue.equals("function")) {
        tokenType = 9900;
      } else if (tokenValue.equals("endfunction")) {
        tokenType = 10000;
      } else if (tokenValue.equals("return")) {
        tokenType = 10450;
      } else if (tokenValue.equals("int")) {
        tokenType = 10300;
      } else if (tokenValue.equals("string")) {
        tokenType = 10400;
      } else if (tokenValue.equals("var")) {
        tokenType = 10025;
      } else if (tokenValue.equals("false")) {
        tokenType = 9100;
        tokenValue = new Integer(0);
      } else if (tokenValue.equals("true")) {
        tokenType = 9100;
        tokenValue = new Integer(1);
      } else if (tokenValue.equals("new")) {
        tokenType = 11910;
      } else if (current == '(') {
        tokenType = 9600;
      } else if (current == '[') {
        tokenType = 9650;
      } else {
        tokenType = 9000;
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
        tokenType = 9100;
        tokenValue = new Integer(Integer.parseInt(literal));
      } else {
        tokenType = 9150;
        tokenValue = DecimalNumber.parse(literal, 10);
      }
    } else {
      if (current == '+') {
        tokenType = 10500;
      } else if (current == '-') {
        tokenType = 10600;
      } else if (current == '*') {
        tokenType = 10700;
      } else if (current == '/') {
        tokenType = 10800;
      } else if (current == '%') {
        tokenType = 10850;
      } else if (current == '>') {
        if (peekChar(1) == '=') {
          // The '=' is consumed here, and the readChar at the end then moves past the first
          // character.
          readChar();
          tokenType = 11600;
        } else {
          tokenType = 11300;
        }
      } else if (current == '<') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = 11700;
        } else {
          tokenType = 11500;
        }
      } else if (current == '=') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = 11100;
        } else {
          tokenType = 11900;
        }
      } else if (current == '!') {
        if (peekChar(1) == '=') {
          readChar();
          tokenType = 11200;
        } else {
          tokenType = 11800;
        }
      } else if (current == '|' && peekChar(1) == '|') {
        readChar();
        tokenType = 11000;
      } else if (current == '&' && peekChar(1) == '&') {
        readChar();
        tokenType = 10900;
      } else if (current == '.') {
        tokenType = 11920;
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

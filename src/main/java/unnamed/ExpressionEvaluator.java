/*
 * Evaluates game-script expressions: evaluate answers a true/false condition by
 * operator-precedence parsing over two IntStacks, while compute, assignMem and evaluateSimple work
 * out integers through the recursive parseSum, parseProduct and parseUnary. All but compute first
 * run expandMemRefs, which replaces each mem[...] with its number. The text being parsed lives in
 * the static expression field and evaluate's cursor in the static position field, so every
 * instance and every static call shares and overwrites them, and one evaluation must finish before
 * another starts.
 */
package unnamed;

import Engine.Midlet;

public final class ExpressionEvaluator {
   private GameCanvas owner;
   private IntStack operatorStack = new IntStack(20);
   private IntStack valueStack = new IntStack(20);
   /**
    * A character's place in this string is its row in precedence when it is on top of
    * operatorStack and its column when it is the incoming character; '#' marks both the bottom of
    * the stack and the end of input.
    */
   private final String operatorChars = new String("><=&|!()#");
   // Operator precedence: '<' shift, '=' pop the matching pair, '>' reduce, 'E' error.
   private final byte[][] precedence = new byte[][]{
      {62, 62, 62, 62, 62, 60, 60, 62, 62},
      {62, 62, 62, 62, 62, 60, 60, 62, 62},
      {60, 60, 62, 60, 60, 60, 60, 62, 62},
      {60, 60, 62, 62, 62, 60, 60, 62, 62},
      {60, 60, 62, 62, 62, 60, 60, 62, 62},
      {62, 62, 62, 62, 62, 62, 60, 62, 62},
      {60, 60, 60, 60, 60, 60, 60, 61, 69},
      {62, 62, 62, 62, 62, 62, 69, 62, 62},
      {60, 60, 60, 60, 60, 60, 60, 69, 61}
   };
   private static String expression;
   private static int position;
   private int end;
   /**
    * In compute, registers 0 to 7 read registerSet1, 8 to 15 read registerSet2, and register
    * ANSWER_SLOT reads substituteValue.
    */
   private static int REGISTER_COUNT;
   public static int ANSWER_SLOT;
   private static int[] registerSet1;
   private static int[] registerSet2;
   private static int substituteValue;

   public ExpressionEvaluator(GameCanvas rpgPanel) {
      try {
         this.owner = rpgPanel;
      } catch (Exception e) {
      }
   }

   /**
    * Operands are pushed as integers, every operator yields 0 or 1, and only values above 0 count
    * as true. Example 3>2&1<0: '&' arriving reduces 3>2 to 1, '<' is shifted over '&', and at the
    * end 1<0 gives 0 and then 1&0 gives 0, so it returns false.
    */
   public final boolean evaluate(String text) {
      expression = expandMemRefs(text, 0);
      position = 0;
      this.end = expression.length() - 1;
      this.valueStack.clear();
      this.operatorStack.clear();
      this.operatorStack.push(35);

      // After the text runs out, '#' is fed as the incoming character so leftover operators are
      // reduced down to the bottom '#'.
      while(position <= this.end || this.operatorStack.peek() != 35) {
         char current;
         if(position <= this.end) {
            current = expression.charAt(position);
         } else {
            current = '#';
         }

         int column;
         if((column = this.operatorChars.indexOf(current)) < 0) {
            // An operand runs over letters, digits, '[', ']', ',' and '-', so item[3,1] is one
            // token; any other character ends it, and one that is no operator either is skipped
            // alone.
            int start = position;

            for(char ch = expression.charAt(position); position <= this.end && (ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch >= 48 && ch <= 57 || ch == 91 || ch == 93 || ch == 44 || ch == 45) && ++position <= this.end; ch = expression.charAt(position)) {
               ;
            }

            if(position == start) {
               ++position;
               continue;
            }

            String source = expression;
            int tokenEnd = position;
            int index = start;
            int value;
            // Each branch checks that the token begins with its keyword at index; a token matching
            // none is read as a number by Draw.parseRange.
            if(source.indexOf("event[", index) == index) {
               index += 6;
               value = DataTables.isEventSet(Draw.parseRange(source, index, source.indexOf(93, index))) ? 1 : 0;
            } else if(source.indexOf("msg[", index) == index) {
               index += 4;
               int messageId = Draw.parseRange(source, index, source.indexOf(93, index));
               value = Draw.smsStatus[messageId] == 1 ? 1 : 0;
            } else if(source.indexOf("item[", index) == index) {
               index += 5;
               int closeIndex = source.indexOf(93, index);
               int commaIndex = source.indexOf(",", index);
               value = DataTables.checkItem(Draw.parseRange(source, index, commaIndex), Draw.parseRange(source, commaIndex + 1, closeIndex)) ? 1 : 0;
            } else if(source.indexOf("result", index) == index) {
               value = this.owner.session.resultCode;
            } else if(source.indexOf("level[", index) == index) {
               index += 6;
               int levelId = Draw.parseRange(source, index, source.indexOf(93, index));
               value = this.owner.level.getActorLevel(levelId);
            } else if(source.indexOf("mem[", index) == index) {
               int slotStart = index + "mem[".length();
               int slot = Draw.parseRange(source, slotStart, source.indexOf("]".charAt(0), slotStart));
               value = this.owner.session.switches[slot];
            } else if(source.indexOf("money", index) == index) {
               index += 5;
               if(source.charAt(index) == 91) {
                  value = Draw.parseRange(source, index + 1, source.indexOf(93, index + 1)) + this.owner.session.money;
               } else {
                  value = this.owner.session.money;
               }
            } else if(source.indexOf("magic[", index) == index) {
               index += 6;
               int closeIndex = source.indexOf(93, index);
               int commaIndex = source.indexOf(",", index);
               int actorId = Draw.parseRange(source, index, commaIndex);
               int magicId = Draw.parseRange(source, commaIndex + 1, closeIndex);
               BaseScreen level = this.owner.level;
               int count = level.display.session.actors.size();
               int found = 0;

               // Gives 1 if any session actor with the given id lists the skill id in skillIds,
               // else 0; actors with no skillIds are passed over.
               search:
               for(int actorIndex = 0; actorIndex < count; ++actorIndex) {
                  Actor actor;
                  if((actor = (Actor)level.display.session.actors.elementAt(actorIndex)).id == actorId && actor.skillIds != null) {
                     for(int slot = 0; slot < actor.skillIds.length; ++slot) {
                        if(actor.skillIds[slot] == magicId) {
                           found = 1;
                           break search;
                        }
                     }
                  }
               }

               value = found != 0 ? 1 : 0;
            } else if(source.indexOf("status[", index) == index) {
               index += 7;
               value = lookupStatus(source, index);
            } else {
               value = Draw.parseRange(source, index, tokenEnd);
            }

            this.valueStack.push(value);
         } else {
            // Only a shift or a matched pair advances position; a reduction compares the same
            // character again with the new top, so in 1&0|1 the arriving '|' reduces 1&0 to 0 and
            // the end gives 0|1, which is 1.
            switch(this.precedence[this.operatorChars.indexOf(this.operatorStack.peek())][column]) {
            case 60:
               this.operatorStack.push(current);
               ++position;
               break;
            case 61:
               this.operatorStack.pop();
               ++position;
               break;
            case 62:
               int operator = this.operatorStack.pop();
               int right = 0;
               if(operator != 33) {
                  right = this.valueStack.pop();
               }

               int left = this.valueStack.pop();
               switch(operator) {
               case 33:
                  left = left > 0?0:1;
                  break;
               case 38:
                  left = left > 0 && right > 0?1:0;
                  break;
               case 60:
                  left = left < right?1:0;
                  break;
               case 61:
                  left = left == right?1:0;
                  break;
               case 62:
                  left = left > right?1:0;
                  break;
               case 124:
                  left = left > 0 || right > 0?1:0;
               }

               this.valueStack.push(left);
               break;
            // The table gives 69 when input ends with '(' still open or when ')' arrives with no
            // '(' stacked, so an unbalanced condition returns false.
            case 69:
               return false;
            default:
               break;
            }
         }
      }

      return this.valueStack.pop() > 0;
   }

   /**
    * Loads four getStat pairs from each actor into the register sets, replaces each backslash
    * followed by one or two digits with that register's value, and parses the result with
    * parseSum; mem[...] is not expanded here.
    */
   public static int compute(String text, Actor first, Actor second, int substitute) {
      StringBuffer buffer = new StringBuffer();
      position = 0;
      substituteValue = substitute;
      registerSet1[0] = first.getStat(6, 0);
      registerSet1[1] = first.getStat(6, 3);
      registerSet1[2] = first.getStat(7, 0);
      registerSet1[3] = first.getStat(7, 3);
      registerSet1[4] = first.getStat(8, 0);
      registerSet1[5] = first.getStat(8, 3);
      registerSet1[6] = first.getStat(9, 0);
      registerSet1[7] = first.getStat(9, 3);
      registerSet2[0] = second.getStat(6, 0);
      registerSet2[1] = second.getStat(6, 3);
      registerSet2[2] = second.getStat(7, 0);
      registerSet2[3] = second.getStat(7, 3);
      registerSet2[4] = second.getStat(8, 0);
      registerSet2[5] = second.getStat(8, 3);
      registerSet2[6] = second.getStat(9, 0);
      registerSet2[7] = second.getStat(9, 3);

      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if((ch = text.charAt(i)) == 92) {
            // A second digit is taken whenever present: a backslash then 12 is register 12,
            // registerSet2[4], the second actor's getStat(8, 0), while a backslash then 3 followed
            // by +1 is register 3 with +1 kept.
            int register = text.charAt(i + 1) - 48;
            char digit;
            if(i + 2 < text.length() && (digit = text.charAt(i + 2)) >= 48 && digit <= 57) {
               register = register * 10 + (digit - 48);
               ++i;
            }

            if(register == ANSWER_SLOT) {
               buffer.append(substituteValue);
            } else if(register < REGISTER_COUNT) {
               buffer.append(registerSet1[register]);
            } else {
               buffer.append(registerSet2[register - REGISTER_COUNT]);
            }

            ++i;
         } else {
            buffer.append(ch);
         }
      }

      expression = buffer.toString();
      return parseSum((ParseResult)null).value;
   }

   /**
    * Stores the right-hand side of mem[n]=expression, parsed as a sum after its own mem references
    * are expanded, into session.switches[n] and returns n; mem[5]=mem[2]+1 stores the value of
    * mem[2] plus 1 in slot 5.
    */
   public final int assignMem(String statement) {
      position = 0;
      int closeIndex = 0;
      int slot = 0;
      int equalsIndex;
      if((equalsIndex = statement.indexOf("=")) != -1) {
         closeIndex = Draw.indexOfFrom(statement.substring(0, equalsIndex), "]", 0);
         slot = Draw.resolve(statement.substring(statement.indexOf("mem[") + "mem[".length(), closeIndex));
      }

      // closeIndex + 2 skips the ']' and the '=', so '=' must follow ']' directly; with no '=' at
      // all, slot stays 0 and parsing starts at index 2.
      expression = expandMemRefs(statement.substring(closeIndex + 2), 0);
      position = 0;
      this.owner.session.switches[slot] = parseSum((ParseResult)null).value;
      return slot;
   }

   public static int evaluateSimple(String text) {
      position = 0;
      expression = expandMemRefs(text, 0);
      ParseResult result;
      // position is left at the last character the parse read, showing where the expression
      // stopped.
      position = (result = parseSum((ParseResult)null)).index - 1;
      return result.value;
   }

   /**
    * parseSum, parseProduct and parseUnary share one ParseResult whose index advances in place, so
    * the operand calls need not reassign result; running totals stay in locals because deeper
    * calls overwrite value. For 2+3*4 the first product is 2 and the second 3*4 = 12, giving 14.
    * Any exception, such as division by zero or text ending after an operator, makes it return
    * null.
    */
   private static ParseResult parseSum(ParseResult input) {
      try {
         ParseResult result;
         int total = (result = parseProduct(input)).value;

         while(result.index < expression.length()) {
            char operator;
            if((operator = expression.charAt(result.index++)) != 43 && operator != 45) {
               --result.index;
               break;
            }

            int operand = parseProduct(result).value;
            if(operator == 43) {
               total += operand;
            } else {
               total -= operand;
            }
         }

         result.value = total;
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   private static ParseResult parseProduct(ParseResult input) {
      try {
         ParseResult result;
         int total = (result = parseUnary(input)).value;

         while(result.index < expression.length()) {
            char operator;
            if((operator = expression.charAt(result.index++)) != 42 && operator != 47 && operator != 37) {
               --result.index;
               break;
            }

            int operand = (result = parseUnary(result)).value;
            if(operator == 42) {
               total *= operand;
            } else if(operator == 47) {
               total /= operand;
            } else {
               total %= operand;
            }
         }

         result.value = total;
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads either a parenthesised sum, stepping over the closing ')', or a token whose first
    * character is taken unchecked and which then runs over letters, digits, '[', ']' and ',';
    * Draw.resolve gives its value.
    */
   private static ParseResult parseUnary(ParseResult state) {
      if(state == null) {
         state = new ParseResult();
      }

      char first;
      if((first = expression.charAt(state.index++)) == 40) {
         ParseResult inner = parseSum(state);
         ++inner.index;
         return inner;
      } else {
         StringBuffer token = new StringBuffer();
         // Since the first character is not checked, a leading '-' joins the token: in 3*-2 the
         // token read is -2.
         token.append(first);

         while(state.index < expression.length()) {
            char next;
            if(((next = expression.charAt(state.index++)) < 48 || next > 57) && (next < 97 || next > 122) && (next < 65 || next > 90) && next != 91 && next != 93 && next != 44) {
               --state.index;
               break;
            }

            token.append(next);
         }

         state.value = Draw.resolve(token.toString());
         return state;
      }
   }

   /**
    * Repeatedly takes the first mem[ from the start, resolves the whole text up to the next ']'
    * with Draw.resolve and inserts the number in its place until none remain; the result is also
    * stored in expression and logged.
    */
   private static String expandMemRefs(String text, int mode) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(text);

      String current;
      int start;
      while((start = Draw.indexOfFrom(current = buffer.toString(), "mem[", 0)) != -1) {
         int closeIndex = current.indexOf("]", start + 1);
         int value = Draw.resolve(current.substring(start, closeIndex + 1));
         buffer.delete(start, closeIndex + 1);
         buffer.insert(start, value);
      }

      expression = buffer.toString();
      Draw.logError(new StringBuffer().append("Analyzer string=").append(expression).toString());
      return expression;
   }

   /**
    * Reads id,property] from position (a parameter hiding the static field) and returns a field of
    * the current level's sprite with that id: property 0 to 6 picks action, boundsRight,
    * boundsBottom, cellX, cellY, frameWidth or cellIndex, while no such sprite or any other
    * property gives -1. status[4,3] gives sprite 4's cellX.
    */
   public static int lookupStatus(String str, int position) {
      int end = str.indexOf(']', position);
      int comma = str.indexOf(',', position);
      int monsterId = Draw.parseRange(str, position, comma);
      int property = Draw.parseRange(str, comma + 1, end);

      GameObject obj = Midlet.canvas.level.findSpriteById(monsterId);

      if(obj == null) {
         return -1;
      } else if(property == 0) {
         return obj.action;
      } else if(property == 1) {
         return obj.boundsRight;
      } else if(property == 2) {
         return obj.boundsBottom;
      } else if(property == 3) {
         return obj.cellX;
      } else if(property == 4) {
         return obj.cellY;
      } else if(property == 5) {
         return obj.frameWidth;
      } else {
         return property == 6?obj.cellIndex:-1;
      }
   }

   static {
      REGISTER_COUNT = 8;
      ANSWER_SLOT = 18;
      registerSet1 = new int[REGISTER_COUNT];
      registerSet2 = new int[REGISTER_COUNT];
      substituteValue = 0;
   }
}

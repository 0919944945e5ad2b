// Stand-in for the outside WIRIS editor service (com.wiris.editor.services), which no package
// registry serves: a small working replacement for the members the platform calls.
package com.wiris.editor.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Evaluates the text formulas of calculated grade columns. A formula may be wrapped as
 * <code>=...#</code>; inside it are numbers, variables (<code>#{name}</code> or a bare name whose
 * value the given properties hold), the operators + - * / ^ with the usual precedence, parentheses,
 * and the functions plus/sum, minus, times/product, divide, min, max, avg/average, abs, sqrt, pow,
 * round, floor and ceil. Each call parses the formula afresh; the service keeps no state.
 */
public class EditorServices
{
  private static final EditorServices INSTANCE = new EditorServices();

  /**
   * @return the shared service
   */
  public static EditorServices getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param formula the formula text
   * @param variables values of the formula's variables, as decimal numbers in text
   * @return the formula's value
   * @throws ServicesException when the formula cannot be evaluated
   */
  public double evaluate(String formula, Properties variables) throws ServicesException
  {
    if (formula == null)
    {
      throw new ServicesException("No formula");
    }
    String text = formula.trim();
    if (text.startsWith("="))
    {
      text = text.substring(1);
    }
    if (text.endsWith("#"))
    {
      // a trailing '#' closes the "=...#" wrapping; a "#{...}" reference never ends with '#'
      text = text.substring(0, text.length() - 1);
    }
    Parser parser = new Parser(text, variables == null ? new Properties() : variables);
    double value = parser.parseExpression();
    parser.skipSpaces();
    if (!parser.atEnd())
    {
      throw new ServicesException("Unexpected text at position " + parser._pos + " of formula: " + formula);
    }
    if (Double.isNaN(value) || Double.isInfinite(value))
    {
      throw new ServicesException("The formula has no finite value: " + formula);
    }
    return value;
  }

  /** Recursive-descent parser and evaluator of one formula. */
  private static final class Parser
  {
    private final String _text;
    private final Properties _variables;
    private int _pos;

    Parser(String text, Properties variables)
    {
      _text = text;
      _variables = variables;
    }

    boolean atEnd()
    {
      return _pos >= _text.length();
    }

    void skipSpaces()
    {
      while (!atEnd() && Character.isWhitespace(_text.charAt(_pos)))
      {
        _pos++;
      }
    }

    private boolean accept(char c)
    {
      skipSpaces();
      if (!atEnd() && _text.charAt(_pos) == c)
      {
        _pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) throws ServicesException
    {
      if (!accept(c))
      {
        throw new ServicesException("Expected '" + c + "' at position " + _pos + " of formula: " + _text);
      }
    }

    /** expression := term (('+' | '-') term)* */
    double parseExpression() throws ServicesException
    {
      double value = parseTerm();
      while (true)
      {
        if (accept('+'))
        {
          value += parseTerm();
        }
        else if (accept('-'))
        {
          value -= parseTerm();
        }
        else
        {
          return value;
        }
      }
    }

    /** term := factor (('*' | '/') factor)* */
    private double parseTerm() throws ServicesException
    {
      double value = parseFactor();
      while (true)
      {
        if (accept('*'))
        {
          value *= parseFactor();
        }
        else if (accept('/'))
        {
          double divisor = parseFactor();
          if (divisor == 0)
          {
            throw new ServicesException("Division by zero in formula: " + _text);
          }
          value /= divisor;
        }
        else
        {
          return value;
        }
      }
    }

    /** factor := unary ('^' factor)? */
    private double parseFactor() throws ServicesException
    {
      double base = parseUnary();
      if (accept('^'))
      {
        return Math.pow(base, parseFactor());
      }
      return base;
    }

    /** unary := ('-' | '+') unary | primary */
    private double parseUnary() throws ServicesException
    {
      if (accept('-'))
      {
        return -parseUnary();
      }
      if (accept('+'))
      {
        return parseUnary();
      }
      return parsePrimary();
    }

    private double parsePrimary() throws ServicesException
    {
      skipSpaces();
      if (atEnd())
      {
        throw new ServicesException("Formula ends too early: " + _text);
      }
      char c = _text.charAt(_pos);
      if (accept('('))
      {
        double value = parseExpression();
        expect(')');
        return value;
      }
      if (c == '#' && _pos + 1 < _text.length() && _text.charAt(_pos + 1) == '{')
      {
        int end = _text.indexOf('}', _pos + 2);
        if (end < 0)
        {
          throw new ServicesException("Unclosed variable reference in formula: " + _text);
        }
        String name = _text.substring(_pos + 2, end).trim();
        _pos = end + 1;
        return variable(name);
      }
      if (Character.isDigit(c) || c == '.')
      {
        int start = _pos;
        while (!atEnd() && (Character.isDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '.'))
        {
          _pos++;
        }
        if (!atEnd() && (_text.charAt(_pos) == 'e' || _text.charAt(_pos) == 'E'))
        {
          int save = _pos;
          _pos++;
          if (!atEnd() && (_text.charAt(_pos) == '+' || _text.charAt(_pos) == '-'))
          {
            _pos++;
          }
          if (atEnd() || !Character.isDigit(_text.charAt(_pos)))
          {
            _pos = save;
          }
          while (!atEnd() && Character.isDigit(_text.charAt(_pos)))
          {
            _pos++;
          }
        }
        try
        {
          return Double.parseDouble(_text.substring(start, _pos));
        }
        catch (NumberFormatException e)
        {
          throw new ServicesException("Bad number in formula: " + _text, e);
        }
      }
      if (Character.isLetter(c) || c == '_')
      {
        int start = _pos;
        while (!atEnd() && (Character.isLetterOrDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '_'))
        {
          _pos++;
        }
        String name = _text.substring(start, _pos);
        if (accept('('))
        {
          List<Double> args = new ArrayList<Double>();
          if (!accept(')'))
          {
            do
            {
              args.add(parseExpression());
            }
            while (accept(','));
            expect(')');
          }
          return function(name, args);
        }
        return variable(name);
      }
      throw new ServicesException("Unexpected '" + c + "' at position " + _pos + " of formula: " + _text);
    }

    private double variable(String name) throws ServicesException
    {
      String value = _variables.getProperty(name);
      if (value == null)
      {
        throw new ServicesException("No value for variable " + name);
      }
      try
      {
        return Double.parseDouble(value.trim());
      }
      catch (NumberFormatException e)
      {
        throw new ServicesException("Value of variable " + name + " is not a number: " + value, e);
      }
    }

    private double function(String name, List<Double> args) throws ServicesException
    {
      String fn = name.toLowerCase(Locale.ROOT);
      switch (fn)
      {
        case "plus":
        case "sum":
        {
          double sum = 0;
          for (double a : args)
          {
            sum += a;
          }
          return sum;
        }
        case "times":
        case "product":
        {
          double product = 1;
          for (double a : args)
          {
            product *= a;
          }
          return product;
        }
        case "minus":
          if (args.size() == 1)
          {
            return -args.get(0);
          }
          arity(fn, args, 2);
          return args.get(0) - args.get(1);
        case "divide":
          arity(fn, args, 2);
          if (args.get(1) == 0)
          {
            throw new ServicesException("Division by zero in formula: " + _text);
          }
          return args.get(0) / args.get(1);
        case "min":
        case "max":
        {
          if (args.isEmpty())
          {
            throw new ServicesException(fn + " needs at least one argument");
          }
          double result = args.get(0);
          for (double a : args)
          {
            result = fn.equals("min") ? Math.min(result, a) : Math.max(result, a);
          }
          return result;
        }
        case "avg":
        case "average":
        {
          if (args.isEmpty())
          {
            throw new ServicesException(fn + " needs at least one argument");
          }
          double sum = 0;
          for (double a : args)
          {
            sum += a;
          }
          return sum / args.size();
        }
        case "abs":
          arity(fn, args, 1);
          return Math.abs(args.get(0));
        case "sqrt":
          arity(fn, args, 1);
          if (args.get(0) < 0)
          {
            throw new ServicesException("Square root of a negative number in formula: " + _text);
          }
          return Math.sqrt(args.get(0));
        case "pow":
          arity(fn, args, 2);
          return Math.pow(args.get(0), args.get(1));
        case "round":
          if (args.size() == 2)
          {
            double scale = Math.pow(10, args.get(1).intValue());
            return Math.round(args.get(0) * scale) / scale;
          }
          arity(fn, args, 1);
          return Math.round(args.get(0));
        case "floor":
          arity(fn, args, 1);
          return Math.floor(args.get(0));
        case "ceil":
          arity(fn, args, 1);
          return Math.ceil(args.get(0));
        default:
          throw new ServicesException("Unknown function " + name + " in formula: " + _text);
      }
    }

    private void arity(String fn, List<Double> args, int count) throws ServicesException
    {
      if (args.size() != count)
      {
        throw new ServicesException(fn + " takes " + count + " argument(s), not " + args.size());
      }
    }
  }
}

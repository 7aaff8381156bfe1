package com.lannetro.rfconvertor.codec;

public class HexUtils
{
    // parses a hex number string and returns the parsed value as a long.
    public static long parseHex(String input)
    {
        int val = 0;
        long r = 0;
        int iteration = 0;

        // trim the input and iterate over it as a char array.
        input = input.trim();
        int len = input.length();
        for(int offset = 0; offset < len; offset++)
        {
            char ch = input.charAt(offset);
            int digit = -1;

            // is it a numeric digit?
            if(ch >= '0' && ch <= '9')
            {
                digit = ch - '0';
            }
            // is it a lower case alphabetic digit?
            else if(ch >= 'a' && ch <= 'f')
            {
                digit = 10 + ch - 'a';
            }
            // is it an upper case alphabetic digit?
            else if(ch >= 'A' && ch <= 'F')
            {
                digit = 10 + ch - 'A';
            }

            // a hex digit?
            if(digit >= 0)
            {
                // store it and increase valid inputs count
                val <<= 4;
                val += digit;
                iteration ++;
            }
            // a separator between valid inputs?
            else if(iteration > 0)
            {
                // set current iteration to the last valid
                // byte value before the separator.
                iteration = 2;
            }

            // enough to build a byte?
            if(iteration == 2)
            {
                // store it to the result.
                r <<= 8;
                r += val;
                iteration = 0;
                val = 0;
            }
        }

        // left with a byte value?
        if(iteration > 0)
        {
            r <<= 8;
            r += val;
        }

        return r;
    }

    // formats a long integer value into a hex number string.
    public static String formatHex(long n)
    {
        // The buffer holds 12 digits and 5 colons.
        char[] buff = new char[17];

        for(int i = 16; i >= 0; )
        {
            buff[i --] = hexDigit((int) (n & 0xF));
			n >>= 4;
            buff[i --] = hexDigit((int) (n & 0xF));
			n >>= 4;
            if(i > 0)
                buff[i --] = ':';
        }

        return String.copyValueOf(buff);
    }

    // returns the hex digit for the given number (in upper case).
    private static char hexDigit(int n)
    {
        return (char) (n < 10 ? '0' + n : 'A' + n - 10);
    }
}

/*
 * Splits a string at a single character, used by SnmpTrap for the dotted OID settings.
 */
package com.quadefen.Jnpc.utl;

public class StringUtl
{
    public StringUtl()
    {
    }


    /**
     * Returns null for null or empty input, and when the character appears only at the end or not
     * at all. A trailing separator is dropped and adjacent ones give empty parts: 1.3.6. gives 1,
     * 3, 6, and a..b gives a, empty, b.
     */
    public static String[] split(String strOrg, char regex)
    {
        if (strOrg == null)
        {
            return null;
        }
        if (strOrg.length() == 0)
        {
            return null;


        }
        String[] str = null;
        int cnt = 0; //	如果字串中沒有regex此字元cnt = 0

        for (int i = 0; i < strOrg.length(); i++)
        {
            if (strOrg.charAt(i) == regex)
            {
                if (i != strOrg.length() - 1) //	regex不可為字串中最後一個
                {
                    cnt++;
                }
            }
        }
        if (cnt == 0)
        {
            return null;
        }
        cnt++;
        str = new String[cnt];
        int i = 0;
        str[0] = "";
        for (int j = 0; j < strOrg.length(); j++)
        {
            if (strOrg.charAt(j) != regex)
            {
					str[i] = str[i] + strOrg.charAt(j);
            }
            else if (j != strOrg.length() - 1)
            {
                i++;
                str[i] = "";
            }
        }
        return str;
    }
}

/*
 * Builds a page-range string for PDM output by fitting a user-requested range into a window
 * estimated from the text's character count.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.helper.ConfigProperties;

public class PageRangesCalc
{
	public static String calcPdmPageRanges(long totalCharCount,String userDefinedPageRanges)
	{
		long charCountPerPage = ConfigProperties.getInstance().getLong("pdm.pageRanges.charCountPerPage", 6000L);
		// The window is the truncated page estimate plus or minus one, with a configurable
		// per-page size defaulting to 6000: 15000 chars gives 2.5, truncated to 2, so 1 to 3.
		long calcMinPage = (long) (totalCharCount / (double) charCountPerPage) - 1;
		long calcMaxPage = (long) (totalCharCount / (double) charCountPerPage) + 1;
		long finalMinPage = 0L;
		long finalMaxPage = 0L;
		long userDefinedMinPage = 0L;
		long userDefinedMaxPage = 0L;
		// Input is "min max" separated by a space, or a single page; a non-numeric part throws
		// NumberFormatException.
		String[] userDefinedPageRange = userDefinedPageRanges.split(" ");
		if (userDefinedPageRange.length > 1)
		{
			userDefinedMinPage = Long.parseLong(userDefinedPageRange[0]);
			userDefinedMaxPage = Long.parseLong(userDefinedPageRange[1]);
			// A request wholly below the window collapses to its max, and one wholly above uses
			// the window; otherwise the two overlap, so window 1 to 3 with "2 5" gives "2 3".
			if (userDefinedMaxPage <= calcMinPage)
			{
				finalMinPage = userDefinedMaxPage;
				finalMaxPage = userDefinedMaxPage;
			}
			else
			{
				if (userDefinedMinPage >= calcMaxPage)
				{
					finalMinPage = calcMinPage;
					finalMaxPage = calcMaxPage;
				}
				else
				{
					if(userDefinedMinPage >= calcMinPage)
					{
						finalMinPage = userDefinedMinPage;
					}
					else
					{
						finalMinPage = calcMinPage;
					}
					if(userDefinedMaxPage >= calcMaxPage)
					{
						finalMaxPage = calcMaxPage;
					}
					else
					{
						finalMaxPage = userDefinedMaxPage;
					}
				}
			}
		}
		else
		{
			userDefinedMinPage = Long.parseLong(userDefinedPageRange[0]);
			userDefinedMaxPage = userDefinedMinPage;
			if (calcMaxPage < userDefinedMaxPage)
			{
				finalMinPage = calcMinPage;
				finalMaxPage = calcMaxPage;
			}
			else
			{
				finalMinPage = userDefinedMinPage;
				finalMaxPage = userDefinedMaxPage;
			}
		}
		// A min below 1 becomes 1, and equal bounds return a single number such as "3".
		if(finalMinPage <= 0)
		{
			finalMinPage = 1;
		}
		if(finalMinPage == finalMaxPage)
		{
			return finalMinPage+"";
		}
		return finalMinPage+" "+finalMaxPage;
	}
}

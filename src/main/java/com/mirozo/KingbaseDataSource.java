/*
 * Subclasses Jdbc4SimpleDataSource without adding members, so it behaves exactly like it.
 */
package com.mirozo;

import com.mirozo.jdbc4.Jdbc4SimpleDataSource;

public class KingbaseDataSource extends Jdbc4SimpleDataSource
{
}

/*
 * Plain mutable holder filled by CellCollector.collectCellRecord; the -1 defaults mean nothing was
 * read.
 */
package ru.privara.cell;

/**
 * A serving cell: country and network codes, area code and cell id; -1 where unknown.
 */
public final class CellInfo2 {
    public int mcc = -1;
    public int mnc = -1;
    public int lac = -1;
    public int cellId = -1;
}

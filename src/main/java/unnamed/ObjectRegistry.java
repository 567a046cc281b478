/*
 * Buckets game objects into a grid of cells by position so that only objects near a focus point
 * are visited. init builds the grid, register files each object into its cell, and setFocus tracks
 * the cell the focus sits in. Cells that come within two cells of the focus are marked, and marked
 * cells left three cells behind have their objects moved to the cells their positions now fall in.
 * begin and next walk every object in the clamped 5 by 5 window around the focus using static
 * cursor fields, so only one walk can run at a time.
 */
package unnamed;

import java.util.Vector;

public final class ObjectRegistry
  implements RandomSource
{
  private static ObjectRegistry[][] cells;
  private static int curCol;
  private static int curRow;
  private static int cols;
  private static int rows;
  private static int minCol;
  private static int minRow;
  private static int maxCol;
  private static int maxRow;
  private static int iterCol;
  private static int iterRow;
  private static int iterIndex;
  private static boolean iterating = false;

  private boolean marked = false;


  private Vector objects = new Vector<>();

  /**
   * World size is in tiles and is rounded up to whole cells: a width of 23 gives (23 + 4) / 5 = 5
   * columns. curCol at -1 makes the next setFocus mark its full window.
   */
  public static void init(int worldWidth, int worldHeight) {
    cols = (worldWidth + 5 - 1) / 5;
    rows = (worldHeight + 7 - 1) / 7;
    cells = new ObjectRegistry[cols][rows];
    for (int c = 0; c < cols; c++) {
      for (int r = 0; r < rows; r++) {
        cells[c][r] = new ObjectRegistry();
      }
    }
    curCol = -1;
    curRow = -1;
  }

  // Positions are fixed-point (>> 6); a cell spans 5 x 7 tiles of 24 pixels.
  public static void register(GameObject obj) {
    int pixelX = obj.x >> 6;
    int pixelY = obj.y >> 6;
    // Example: x = 15360 gives pixel 240, tile 10 and column 2; y = 15360 gives tile 10 and row 1.
    // An object outside the grid is dropped without being stored.
    int c = pixelX / 24 / 5;
    int r = pixelY / 24 / 7;
    if (c < 0 || c >= cells.length || r < 0 || r >= cells[0].length) {
      return;
    }
    cells[c][r].objects.addElement(obj);
  }
  public static void setFocus(int x, int y, Vector pool) {
    int pixelX = x >> 6;
    int pixelY = y >> 6;
    int newCol = pixelX / 24 / 5;
    int newRow = pixelY / 24 / 7;
    if (curCol == newCol && curRow == newRow) {
      return;
    }
    // On the first focus, every cell up to two away in each direction is marked.
    if (curCol < 0 || curRow < 0) {
      for (int c = -2; c <= 2; c++) {
        if (newCol + c >= 0 && newCol + c < cells.length) {
          for (int r = -2; r <= 2; r++) {
            if (newRow + r >= 0 && newRow + r < cells[newCol + c].length) {
              cells[newCol + c][newRow + r].mark();
            }
          }
        }
      }

    } else {
      int colDelta = newCol - curCol;
      int rowDelta = newRow - curRow;

      if (colDelta != 0) {

        // Moving right marks the column two to the right of the new column and rehomes the column
        // three to the left, over seven rows; moving left mirrors this.
        int activateCol = newCol + ((colDelta > 0) ? 2 : -2);

        int deactivateCol;

        if (activateCol >= 0 && activateCol < cells.length) {

          for (int r = -2; r <= 2; r++) {



            if (newRow + r >= 0 && newRow + r < cells[activateCol].length) {

              (cells[activateCol][newRow + r]).mark();
            }
          }
        }


        if ((deactivateCol = newCol + ((colDelta > 0) ? -3 : 3)) >= 0 && deactivateCol < cells.length) {

          for (int r = -3; r <= 3; r++) {



            if (newRow + r >= 0 && newRow + r < cells[deactivateCol].length) {

              cells[deactivateCol][newRow + r].rehome(deactivateCol, newRow + r);
            }
          }
        }
      }


      if (rowDelta != 0) {
        int activateRow;
        int deactivateRow;


        // Row bounds are read from column newCol, so the focus must lie inside the grid.
        if ((activateRow = newRow + ((rowDelta > 0) ? 2 : -2)) >= 0 && activateRow < cells[newCol].length) {

          for (int c = -2; c <= 2; c++) {

            if (newCol + c >= 0 && newCol + c < cells.length) {
              cells[newCol + c][activateRow].mark();
            }
          }
        }

        if ((deactivateRow = newRow + ((rowDelta > 0) ? -3 : 3)) >= 0 && deactivateRow < cells[newCol].length) {

          for (int c = -3; c <= 3; c++) {



            if (newCol + c >= 0 && newCol + c < cells.length) {
              cells[newCol + c][deactivateRow].rehome(newCol + c, deactivateRow);
            }
          }
        }
      }
    }
    // Stored last, so the next call compares against this cell.
    curCol = newCol;
    curRow = newRow;
  }

  /**
   * After reset, cells is null and init must run again before register, setFocus or begin.
   */
  public static void reset() {
    if (cells == null) {
      return;
    }
    for (int c = 0; c < cells.length; c++) {
      for (int r = 0; r < cells[0].length; r++) {
        cells[c][r].clearObjects();
        cells[c][r] = null;
      }
    }
    cells = null;
  }

  public static void begin() {
    minCol = curCol - 2;
    minRow = curRow - 2;
    maxCol = curCol + 2;
    maxRow = curRow + 2;

    if (minCol < 0) {
      minCol = 0;
    }
    if (minRow < 0) {
      minRow = 0;
    }
    if (maxCol >= cols) {
      maxCol = cols - 1;
    }
    if (maxRow >= rows) {
      maxRow = rows - 1;
    }
    iterCol = minCol;
    iterRow = minRow;
    iterIndex = 0;
    iterating = true;

    // It must run so that next never reads an empty cell. next returns null once
    // iteration ends.
    skipEmpty();
  }

  public static GameObject next() {
    GameObject result = null;

    if (iterating) {
      // Assumes begin ran after a focus was set, since curCol -1 would clamp into valid
      // cells.
      result = (GameObject)cells[iterCol][iterRow].objects.elementAt(iterIndex);
      iterIndex++;
      skipEmpty();
    }
    return result;
  }

  private static void skipEmpty() {
    // Walks the rows of a column, then moves to the next column with the row reset to minRow, and
    // ends iteration once past maxCol.
    while (iterating && iterIndex >= cells[iterCol][iterRow].objects.size()) {


      iterIndex = 0;
      iterRow++;

      if (iterRow > maxRow) {
        iterRow = minRow;
        iterCol++;

        if (iterCol > maxCol)
          iterating = false;
      } 
    } 
  }
  /**
   * Marking records that the cell has been in the window; rehome ignores cells that were never
   * marked.
   */
  private void mark() {
    if (marked) {
      return;
    }
    marked = true;
  }

  // Moves objects that have left this cell into the cell they are now in.
  private void rehome(int col, int row) {
    if (!marked) {
      return;
    }
    marked = false;
    for (int i = 0; i < objects.size(); i++) {
      GameObject obj;

      int objCol = (obj = (GameObject)objects.elementAt(i)).x >> 6;


      int objRow = obj.y >> 6;
      objCol /= 24;
      objRow /= 24;
      objCol /= 5;
      objRow /= 7;
      // Stepping i back after the removal keeps the element that shifted into slot i from being
      // skipped.
      if (objCol != col || objRow != row) {
        objects.removeElementAt(i);
        cells[objCol][objRow].objects.addElement(obj);
        i--;
      } 
    } 
  }
  private void clearObjects() {
    objects.removeAllElements();
  }
}

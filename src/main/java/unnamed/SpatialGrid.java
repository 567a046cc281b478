/*
 * Static bucket grid over the map: each cell covers 5 by 7 tiles and keeps a Vector of
 * GameObjects. A position becomes a tile as `(x >> 6) / 24`, then a cell by dividing by 5 (x) or 7
 * (y). `init` must run before `add` or `updateWindow`. As the player changes cell, `updateWindow`
 * marks cells on the new leading edge dirty and rebuckets dirty cells on the edge being left,
 * moving objects that now belong to another cell. `beginIteration` and `nextItem` walk every
 * object in the 5 by 5 cells around the last player cell. They use static cursor fields, so only
 * one walk can run at a time.
 */
package unnamed;

import java.util.Vector;

public final class SpatialGrid implements RandomSource {
   private static SpatialGrid[][] cells;
   private static int lastCellX;
   private static int lastCellY;
   private static int cellsX;
   private static int cellsY;
   private static int minX;
   private static int minY;
   private static int maxX;
   private static int maxY;
   private static int iterX;
   private static int iterY;
   private static int iterIndex;
   private static boolean iterating = false;
   private boolean dirty = false;
   private Vector items = new Vector();

   public static void init(int mapWidth, int mapHeight) {
      // Ceiling division, for example a 12-tile-wide map gives (12 + 4) / 5 = 3 columns.
      cellsX = (mapWidth + 5 - 1) / 5;
      cellsY = (mapHeight + 7 - 1) / 7;
      cells = new SpatialGrid[cellsX][cellsY];

      for(int x = 0; x < cellsX; ++x) {
         for(int y = 0; y < cellsY; ++y) {
            cells[x][y] = new SpatialGrid();
         }
      }

      // -1 means no window yet, so the first `updateWindow` activates the whole 5 by 5 block.
      lastCellX = -1;
      lastCellY = -1;
   }

   public static void add(GameObject obj) {
      // fixed-point position to tiles, then to 5x7-tile cells
      int cx;
      int cy;
      // Objects outside the grid are not stored in any cell. Division truncates toward zero, so
      // slightly negative positions still map to cell 0.
      if ((cx = (obj.x >> 6) / 24 / 5) >= 0
              && cx < cells.length
              && (cy = (obj.y >> 6) / 24 / 7) >= 0
              && cy < cells[0].length) {
         cells[cx][cy].items.addElement(obj);
      }
   }

   public static void updateWindow(int playerX, int playerY, Vector pool) {
      int cx = (playerX >> 6) / 24 / 5;
      int cy = (playerY >> 6) / 24 / 7;
      // Nothing happens while the player stays in the same cell.
      if (lastCellX != cx || lastCellY != cy) {
         int x;
         int y;
         if (lastCellX < 0 || lastCellY < 0) {
            for(x = -2; x <= 2; ++x) {
               if (cx + x >= 0 && cx + x < cells.length) {
                  for(y = -2; y <= 2; ++y) {
                     if (cy + y >= 0 && cy + y < cells[cx + x].length) {
                        cells[cx + x][cy + y].activate();
                     }
                  }
               }
            }
         } else {
            // Only the sign of the step is used. For example, moving from cell (4,4) to (5,4)
            // activates column 6, rows 2 to 6, and rebuckets column 2, rows 1 to 7.
            x = cx - lastCellX;
            y = cy - lastCellY;
            if (x != 0) {
               int col;
               if ((col = cx + (x > 0 ? 2 : -2)) >= 0 && col < cells.length) {
                  for(int i = -2; i <= 2; ++i) {
                     if (cy + i >= 0 && cy + i < cells[col].length) {
                        cells[col][cy + i].activate();
                     }
                  }
               }

               if ((col = cx + (x > 0 ? -3 : 3)) >= 0 && col < cells.length) {
                  for(int i = -3; i <= 3; ++i) {
                     if (cy + i >= 0 && cy + i < cells[col].length) {
                        cells[col][cy + i].rebucket(col, cy + i);
                     }
                  }
               }
            }

            if (y != 0) {
               int row;
               // The row bound uses column `cx`'s length; every column is created with the same
               // length in `init`.
               if ((row = cy + (y > 0 ? 2 : -2)) >= 0 && row < cells[cx].length) {
                  for(int i = -2; i <= 2; ++i) {
                     if (cx + i >= 0 && cx + i < cells.length) {
                        cells[cx + i][row].activate();
                     }
                  }
               }

               if ((row = cy + (y > 0 ? -3 : 3)) >= 0 && row < cells[cx].length) {
                  for(int i = -3; i <= 3; ++i) {
                     if (cx + i >= 0 && cx + i < cells.length) {
                        cells[cx + i][row].rebucket(cx + i, row);
                     }
                  }
               }
            }
         }

         lastCellX = cx;
         lastCellY = cy;
      }
   }

   public static void clear() {
      if (cells != null) {
         for(int i = 0; i < cells.length; ++i) {
            for(int j = 0; j < cells[0].length; ++j) {
               cells[i][j].clearItems();
               cells[i][j] = null;
            }
         }

         cells = null;
      }
   }

   /**
    * Bounds are the 5 by 5 block around the last cell set by `updateWindow`, clamped to the grid.
    */
   public static void beginIteration() {
      minX = lastCellX - 2;
      minY = lastCellY - 2;
      maxX = lastCellX + 2;
      maxY = lastCellY + 2;
      if (minX < 0) {
         minX = 0;
      }

      if (minY < 0) {
         minY = 0;
      }

      if (maxX >= cellsX) {
         maxX = cellsX - 1;
      }

      if (maxY >= cellsY) {
         maxY = cellsY - 1;
      }

      iterX = minX;
      iterY = minY;
      iterIndex = 0;
      iterating = true;
      // Skips leading empty cells, so the first `nextItem` finds an object or `iterating` is
      // already false.
      advanceIterator();
   }

   /**
    * Returns null once every cell in the block is exhausted.
    */
   public static GameObject nextItem() {
      GameObject result = null;
      if (iterating) {
         result = (GameObject)cells[iterX][iterY].items.elementAt(iterIndex);
         ++iterIndex;
         advanceIterator();
      }

      return result;
   }

   private static void advanceIterator() {
      // Walks y inside x, and keeps moving past empty cells until an item is found or the block
      // ends.
      while(iterating && iterIndex >= cells[iterX][iterY].items.size()) {
         iterIndex = 0;
         ++iterY;
         if (iterY > maxY) {
            iterY = minY;
            ++iterX;
            if (iterX > maxX) {
               iterating = false;
            }
         }
      }

   }

   public SpatialGrid() {
      this.dirty = false;
   }

   /**
    * Only a dirty cell does any work in `rebucket`.
    */
   private void activate() {
      if (!this.dirty) {
         this.dirty = true;
      }

   }

   /**
    * Objects whose current position maps to another cell are moved into that cell's list.
    */
   private void rebucket(int targetX, int targetY) {
      if (this.dirty) {
         this.dirty = false;

         for(int i = 0; i < this.items.size(); ++i) {
            GameObject obj = (GameObject)this.items.elementAt(i);
            int cx = (obj.x >> 6) / 24 / 5;
            int cy = (obj.y >> 6) / 24 / 7;
            if (cx != targetX || cy != targetY) {
               this.items.removeElementAt(i);
               cells[cx][cy].items.addElement(obj);
               // `removeElementAt` shifts later elements down, so the index is stepped back to
               // avoid skipping one.
               --i;
            }
         }

      }
   }

   private void clearItems() {
      this.items.removeAllElements();
   }
}

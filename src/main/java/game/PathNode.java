/*
 * Holds one grid cell's column and row with its search status, f and g costs, and a parent link.
 */
package game;

final class PathNode {

   short column;
   short row;
   short status = 0;
   int fCost = 0;
   int gCost = 0;
   PathNode parent = null;


   public PathNode(PathFinder finder, PathNode previous, short column, short row) {
      this.column = column;
      this.row = row;
   }
}

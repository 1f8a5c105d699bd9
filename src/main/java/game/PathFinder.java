/*
 * Finds a route between two tiles of a grid with A*. Blocked cells live in a bit grid that
 * updateFromTiles, markBlocked and markOpen fill in. findPath then walks a reusable grid of
 * PathNode objects using the supplied direction offsets. evaluate scores each neighbour as one per
 * step plus the Manhattan distance to the goal, and addOpen queues it. The route is left in
 * pathSteps as {column, row} arrays from the first move to the goal. The node grid, the three
 * lists and the goal fields are shared state that every findPath call resets, so two searches must
 * not run at the same time on one instance.
 */
package game;

import java.util.Vector;

/**
 * A* path finding implementation on a tile grid.
 */

public final class PathFinder {

    /**
     * Each entry is an {x offset, y offset} pair; findPath replaces this with its own argument on
     * every call.
     */
    private short[][] directions;
    Vector openList;
    Vector closedList;
    Vector pathSteps;
    /**
     * One node per cell, indexed [row][column], created once here and reset by every findPath, so
     * a search allocates no grid nodes.
     */
    private PathNode[][] nodes;
    private GameContext game;

    private PathNode current;

    /** bit 0 set marks the tile at the given location as blocked */
    private int[][] blocked;

    /** creates a new path finder for grid-like world representations */
    public PathFinder(GameContext game, short left, short top, short right, short bottom, short[][] directions, int columns,
            int rows) {

        this.game = game;
        this.directions = directions;

        // Indexed [row][column]; its size fixes the bounds that findPath checks for every
        // neighbour.
        this.blocked = new int[rows][columns];

        openList = new Vector(10);
        closedList = new Vector(10);
        pathSteps = new Vector();

        nodes = new PathNode[blocked.length][blocked[0].length];
        for (short row = 0; row < blocked.length; row++) {
            for (short column = 0; column < blocked[0].length; column++) {
                nodes[row][column] = new PathNode(this,null,column, row);
            }
        }
        this.current = new PathNode(this,null,(short) 0, (short) 0);
    }

    /** call this method to introduce obstructions in the map */
    final void updateFromTiles(int[][] tileMap) {
        int tile;
        // The outer ring of cells is skipped, and bits are only ever set here, so cells blocked
        // earlier stay blocked. tileMap must be no larger than this grid or the indexing below
        // fails.
        for (int positionY = 1; positionY < tileMap.length - 1; positionY++) {
            for (int positionX = 1; positionX < tileMap[0].length - 1; positionX++) {
                // Extracts a field using mapHeader[1] and tileMasks[0], then doubles it. A field
                // of 0 gives 0 and blocks the cell. Otherwise field v is looked up at tileTable[2v
                // - 1] (for example, v = 3 gives 6, then index 5), and a nonzero low nibble there
                // blocks the cell.
                tile = ((tileMap[positionY][positionX] >> game.mapHeader[1]) & game.tileMasks[0]) << 1;

                if (tile < 2) {
                    blocked[positionY][positionX] |= 0x01;
                } else {
                    tile -= 1;
                    if ((game.tileTable[tile] & 0x0F) != 0) {
                        blocked[positionY][positionX] |= 0x01;
                    }
                }
            }
        }

    }

    /** call this method to introduce obstructions in the map */
    final void markBlocked(int positionX, int positionY) {
        blocked[positionY][positionX] |= 0x01;
    }

    /** call this method to remove obstructions in the map */
    final void markOpen(int positionX, int positionY) {
        blocked[positionY][positionX] &= ~0x01;
    }

    /** finds the minimal path between the given two points */
    final void findPath(short startX, short startY, short endX, short endY, short[][] directions) {
        // Status values are 0 unvisited, 1 open and 2 closed; every grid node goes back to 0 with
        // no parent.
        pathSteps.removeAllElements();
        openList.removeAllElements();
        closedList.removeAllElements();
        goalX = endX;
        goalY = endY;
        this.directions = directions;
        for (short row = 0; row < blocked.length; row++) {
            for (short column = 0; column < blocked[0].length; column++) {
                nodes[row][column].parent = null;
                nodes[row][column].column = column;
                nodes[row][column].row = row;

                nodes[row][column].status = 0;
            }
        }

        // The start is a fresh node outside the grid. When start equals goal, the goal's grid node
        // is therefore never closed and pathSteps stays empty.
        current = new PathNode(this,null,startX, startY);
        // The maximum f cost lets the first neighbour added jump ahead of the start in openList,
        // since addOpen puts any node whose f cost is at or below the front's at the front.
        current.fCost = Integer.MAX_VALUE;
        addOpen(current);

        while (true) {

            if (current.column == goalX && current.row == goalY) {
                if (current.status != 2) {
                    current.status = 2;
                    closedList.addElement(current);
                }
                break;
            }

            for (int i = 0; i < directions.length; i++) {
                short nextX = (short) (directions[i][0] + current.column);
                short nextY = (short) (directions[i][1] + current.row);

                // A neighbour is skipped if it lies outside the grid, comes from a zero offset, or
                // has bit 0 set in blocked. Closed neighbours are skipped just below.
                if (nextX >= 0 && nextX < blocked[0].length && nextY >= 0 && nextY < blocked.length
                        && (nextX != current.column || nextY != current.row)
                        && (blocked[nextY][nextX] & 0x01) != 1) {
                    PathNode neighbor = nodes[nextY][nextX];

                    if (neighbor.status == 2)
                        continue;
                    if (neighbor.status == 0) {
                        neighbor.status = 1;
                        neighbor.parent = current;
                        evaluate(neighbor);
                        addOpen(neighbor);

                    } else {
                        // An open neighbour is first re-parented to current as a trial. If that
                        // raises its f cost, the old parent is restored; otherwise it is re-queued
                        // so addOpen can move it to the front.
                        PathNode oldParent = neighbor.parent;
                        neighbor.parent = current;
                        int oldCost = neighbor.fCost;

                        evaluate(neighbor);
                        if (neighbor.fCost > oldCost) {
                            // the path of current parent is cheaper
                            neighbor.parent = oldParent;
                            evaluate(neighbor);// calculate by parent again

                        } else {// current path is cheaper
                            openList.removeElement(neighbor);
                            addOpen(neighbor);
                        }
                    }
                }
            }

            // If the open list empties before the goal is reached, the loop stops with the goal
            // not closed, and the backtrack below treats that as no path.
            openList.removeElement(current);
            if (openList.size() == 0) {
                break;

            }
            closedList.addElement(current);
            current.status = 2;
            // The next node to expand is simply the front of openList; the list is never scanned
            // for its minimum.
            current = openList.size() == 0 ? null : (PathNode) openList.elementAt(0);

        }

        // back track from the goal; if the goal node was never closed
        // no path was found

        PathNode node = nodes[goalY][goalX];
        if (node.status != 2)
            return;

        // Steps go in at index 0 while following parents, so pathSteps runs from the first move to
        // the goal. The start has no parent and is left out.
        while (node.parent != null) {
            pathSteps.insertElementAt(new short[] { node.column, node.row }, 0);
            node = node.parent;
        }
        return;
    }

    // target tile of the current search
    private short goalX = 0, goalY = 0;

    /**
     * Only the front element is compared. A node whose f cost is at or below the front's becomes
     * the new front; any other is appended, so the list behind the front stays in arrival order.
     */
    private void addOpen(PathNode addNode) {
        addNode.status = 1;
        if (openList.size() == 0) {
            openList.addElement(addNode);
        } else if (addNode.fCost <= ((PathNode) openList.elementAt(0)).fCost) 
        // This has the lower F value, put it at the front of the search order
        {
            openList.insertElementAt(addNode, 0);
        } else {
            openList.addElement(addNode);
        }

    }

    private void evaluate(PathNode evaluationNode) {
        // Every step costs 1 in any direction, and the estimate is the Manhattan distance to the
        // goal. For example, a node at (3,4) with goal (6,2) and parent g of 2 gets g 3, h 5 and f
        // 8.
        int distance = Math.abs((Math.abs(evaluationNode.column - goalX) + (Math.abs(evaluationNode.row - goalY))));
        evaluationNode.gCost = evaluationNode.parent.gCost + 1;
        evaluationNode.fCost = evaluationNode.gCost + distance;
    }

}

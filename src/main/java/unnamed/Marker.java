/*
 * Declares no members of its own; it only extends TilePositioned.
 */
package unnamed;

public interface Marker extends TilePositioned
{
}

/*
 * Moves a unit in random steps around (tileX, tileY) and tells the scene when the unit is
 * orthogonally adjacent to sprite id 0. decideAction switches the unit between state 4 and a
 * random direction, then clips the step so the unit stays within mode cells of its tile. pushActor
 * marks the unit selected, resets its palette and, for state 0, runs the same adjacency check.
 */
package unnamed;

/**
 * Random Movement Behavior.
 *
 */
public final class RandomMoveBehavior extends BaseHandler
{
    /**
     * Constructor.
     */
    public RandomMoveBehavior(StoryScene scene)
    {
        super(scene);
    }

    public final void decideAction(GameObject m)
    {

        GameObject player = scene.display.level.findSpriteById(0);

        // From state 4 a random direction is chosen; from any other state the unit returns to 4.
        m.baseState = (byte)((m.baseState == 4)?Draw.random(4):4);
        m.looping = true;
        m.layerIndex = (byte)(Draw.random(4) + 1);
        if (m.baseState == 4)
        {
            m.layerIndex = (byte)(m.layerIndex);
            m.setPaletteIndex((byte)(0 + m.priority));
        }
        else
        {
            int diff = 0;
            m.setAction(m.baseState);
            // States 1 and 3 step along x (1 forward, 3 back); states 0 and 2 step along y (0
            // back).
            if ((m.baseState == 1)||(m.baseState == 3))
            {
                int mod = 1;
                if (m.baseState == 1)
                {
                    mod = 1;
                }
                else
                {
                    mod = -1;
                }
                // diff is the slack left after the step. With mode 3, cellX 5, tileX 4 and step 3
                // in state 1, diff is 3 - |5+3-4| = -1, so the step shrinks to 2.
                diff = (m.mode - Math.abs(m.cellX + mod * m.layerIndex - m.tileX));
            }
            else
            {
                int mod = 1;
                if (m.baseState == 0)
                {
                    mod = -1;
                }
                diff = (m.mode - Math.abs(m.cellY + mod * m.layerIndex - m.tileY));
            }

            // shorten the step so the unit stays within its range.
            if (diff < 0)
            {
                m.layerIndex += diff;
            }

            m.setPaletteIndex((byte)(Draw.baseAction + m.priority));
        }

        // notify the scene when the unit is next to the player.
        if (((m.cellX == player.cellX)&&(m.cellY - 1 == player.cellY))||
           ((m.cellX + 1 == player.cellX)&&(m.cellY == player.cellY))||
           ((m.cellX == player.cellX)&&(m.cellY + 1 == player.cellY))||
           ((m.cellX - 1 == player.cellX)&&(m.cellY == player.cellY)))
        {
            // Fires only when the unit is one cell straight up, down, left or right of the player.
            scene.triggerSprite(m.id, 0);
        }

    }

    public final boolean pushActor(GameObject m, int state)
    {
        m.selected = true;
        // update sprite palette.
        m.setPaletteIndex((byte)(0 + m.priority));
        if (state == 0)
        {
            // state doubles as the sprite id looked up.
            GameObject player = scene.display.level.findSpriteById(state);

            // notify the scene when the unit is next to the player.
            if (((m.cellX == player.cellX)&&(m.cellY - 1 == player.cellY))||
               ((m.cellX + 1 == player.cellX)&&(m.cellY == player.cellY))||
               ((m.cellX == player.cellX)&&(m.cellY + 1 == player.cellY))||
               ((m.cellX - 1 == player.cellX)&&(m.cellY == player.cellY)))
            {
                scene.triggerSprite(m.id, 0);
            }
        }
        return false;
    }

}

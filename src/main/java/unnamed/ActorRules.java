/*
 * Decides each turn what the player-controlled actor of a StoryScene does, based on InputState
 * keys. decideAction acts only when the scene is idle. It can turn the actor, move it, open the
 * intro menu, poke adjacent "still2" sprites or queue a trigger command, and the layerIndex it
 * sets (1 move, 0 stand) picks the final step. The selected flag links the methods: a move clears
 * it, and handleTile then runs the tile's event once and sets it again, as onTurnEnd and pushActor
 * also do.
 */
package unnamed;

import Engine.Midlet;

public final class ActorRules extends BaseHandler {

  public ActorRules(StoryScene scene) {
    super(scene);
  }

  /**
   * Clears mirrored and marks the actor selected so handleTile will not fire its tile event again.
   * Any exception from the refresh is ignored, and the base handler still supplies the result.
   */
  public final boolean onTurnEnd(GameObject actor) {
    try {
      actor.mirrored = false;
      actor.selected = true;
      this.scene.refreshScene();
    } catch (Exception exception) { }
    return super.onTurnEnd(actor);
  }

  public final void decideAction(GameObject actor) {
    ObjectQueue queue;
    // A pending command, an override, a running action or a non-zero idle count skips the whole
    // decision, so input is read only when the scene is otherwise still.
    if ((queue = this.scene.commandQueue).items.size > 0) {
      return;
    }
    if (actor.hasOverride) {
      return;
    }
    if (this.scene.inAction) {
      return;
    }
    if (this.scene.idleFrames != 0) {
      return;
    }
    // A mirrored actor turns around without input: (baseState + 2) % 4 maps 1 to 3 and 2 to 0, and
    // layerIndex 1 makes the final step move it that way.
    if (actor.mirrored) {
      actor.layerIndex = 1;
      actor.baseState = (byte)((actor.baseState + 2) % 4);
      actor.mirrored = false;
    } else {
      if (!actor.active) {
        return;
      }
      // Defaults to a move; every branch below that is not a direction key sets layerIndex 0
      // instead.
      actor.layerIndex = 1;
      // Keys 5 and 6 are honoured only for actor 0. Both switch the scene to state 1, and key 6
      // also fills the intro menu.
      if (InputState.isPressed(5, false) && actor.id == 0) {
        actor.layerIndex = 0;
        InputState.reset();
        this.scene.setState(1);
      } else if (InputState.isPressed(6, false) && actor.id == 0) {

        actor.layerIndex = 0;
        InputState.reset();
        this.scene.setState(1);

        // 读取 SMS-Intro31 至 SMS-Intro50 属性，遇到缺失即停止
        for (int i = 31; i < 51; i++) {
          String headline = Midlet.getProperty("SMS-Intro" + i);
          if (headline == null) {
            break;
          }
          this.scene.display.menu.introCount++;

            // Each property needs three spaces and then a ';' after the third one, so "a b c d;"
            // yields {"a", "b", "c", "d"}; without them substring throws.
            int length = headline.indexOf(' ');
            int time = headline.indexOf(' ', length + 1);
            int form = headline.indexOf(' ', time + 1);
            int content = headline.indexOf(';');
            String controllerName = headline.substring(0, length);
            String headerName = headline.substring(length + 1, time);
            String headerSrc = headline.substring(time + 1, form);
            String content3 = headline.substring(form + 1, content);
            this.scene.display.menu.entries.addElement(new String[] { controllerName, headerName, headerSrc, content3 });
        }

        this.scene.display.menu.mode = 1;

        this.scene.display.menu.mainAnim.setAnim(5);
      } else {
        // Direction keys 0 to 3 only store the facing. layerIndex stays 1, so the move happens at
        // the end through setAction(baseState).
        if (InputState.isPressed(0, false)) {
          actor.baseState = 0;
        } else if (InputState.isPressed(1, false)) {
          actor.baseState = 1;
        } else if (InputState.isPressed(2, false)) {
          actor.baseState = 2;
        } else if (InputState.isPressed(3, false)) {
          actor.baseState = 3;
        } else if (InputState.isPressed(4, false)) {
          actor.layerIndex = 0;
          InputState.reset();
          // Checks all four orthogonal neighbours, with direction 0 for cellY - 1, 1 for cellX +
          // 1, 2 for cellY + 1 and 3 for cellX - 1. The loop does not stop at the first hit, so
          // every adjacent "still2" sprite is triggered.
          for (int i = 0; i < this.scene.display.level.sprites.size(); i++) {
            GameObject gameObject = (GameObject)this.scene.display.level.sprites.elementAt(i);
            if (actor.cellX == gameObject.cellX && actor.cellY - 1 == gameObject.cellY || actor.cellX + 1 == gameObject.cellX && actor.cellY == gameObject.cellY || actor.cellX == gameObject.cellX && actor.cellY + 1 == gameObject.cellY || actor.cellX - 1 == gameObject.cellX && actor.cellY == gameObject.cellY) {
              if (gameObject.layer == DataTables.findLayer("still2")) {
                if (actor.cellX == gameObject.cellX && actor.cellY - 1 == gameObject.cellY) {
                  // The sprite gets the opposite direction while the actor turns to face it: a
                  // sprite above (direction 0) is sent 2.
                  this.scene.triggerSprite(gameObject.id, 2);
                  actor.setAction((byte)0);
                } else if (actor.cellX + 1 == gameObject.cellX && actor.cellY == gameObject.cellY) {
                  this.scene.triggerSprite(gameObject.id, 3);
                  actor.setAction((byte)1);
                } else if (actor.cellX == gameObject.cellX && actor.cellY + 1 == gameObject.cellY) {
                  this.scene.triggerSprite(gameObject.id, 0);
                  actor.setAction((byte)2);
                } else if (actor.cellX - 1 == gameObject.cellX && actor.cellY == gameObject.cellY) {
                  this.scene.triggerSprite(gameObject.id, 1);
                  actor.setAction((byte)3);
                }
              }
            }
          }
        } else {
          // No recognised key, so the actor stands still this turn.
          actor.layerIndex = 0;
        }
      }
    }
    // Standing still: on stage 0, actor 0 can jump to a branch, taking pendingValue with key 6 or
    // counters[0..5] with keys 7 to 12.
    if (actor.layerIndex == 0) {
      actor.setPaletteIndex((byte)((byte)0 + actor.priority));
      if (this.scene.display.level.stage == 0) {

        if (actor.id == 0) {
          int branchToJump = -1;

          if (InputState.isPressed(6, false)) {
              branchToJump = this.scene.pendingValue;
          } else if (InputState.isPressed(7, false)) {
            branchToJump = this.scene.counters[0];
          } else if (InputState.isPressed(8, false)) {
            branchToJump = this.scene.counters[1];
          } else if (InputState.isPressed(9, false)) {
            branchToJump = this.scene.counters[2];
          } else if (InputState.isPressed(10, false)) {
            branchToJump = this.scene.counters[3];
          } else if (InputState.isPressed(11, false)) {
            branchToJump = this.scene.counters[4];
          } else if (InputState.isPressed(12, false)) {
              branchToJump = this.scene.counters[5];
          }

          // -1 means no branch key was pressed, so a counter that holds -1 queues nothing.
          if (branchToJump != -1) {
            InputState.reset();
            this.scene.queueCommands(new String[] {"trigger", branchToJump+""}, false);
          }
        }
      }
    } else {
      // Moving: the stored facing becomes the action, and clearing selected lets handleTile run
      // the next cell's event.
      actor.setAction(actor.baseState);
      actor.setPaletteIndex((byte)(Draw.baseAction + actor.priority));
      actor.selected = false;
    }
  }

  /**
   * Marks the actor selected and sends the target the direction opposite to the actor's facing, so
   * facing 1 gives 3. "still2" sprites and negative or unknown ids are left alone, and the method
   * always returns false.
   */
  public final boolean pushActor(GameObject actor, int targetId) {
    actor.selected = true;
    actor.setPaletteIndex((byte)((byte)0 + actor.priority));
    if (targetId >= 0 && this.scene.display.level.findSpriteById(targetId) != null) {
      GameObject gameObject = this.scene.display.level.findSpriteById(targetId);
      if (gameObject.layer != DataTables.findLayer("still2")) {
        this.scene.triggerSprite(targetId, (actor.baseState + 2) % 4);
      }
    }
    return false;
  }

  /**
   * Runs the event at the actor's cell once per move, since selected stays true until decideAction
   * moves the actor again. Input is reset only when an event actually ran.
   */
  public final void handleTile(GameObject actor) {
    if (!actor.selected) {
      actor.selected = true;
      if (this.scene.runEventAt(actor.cellX, actor.cellY)) {
        InputState.reset();
      }
    }
  }
}

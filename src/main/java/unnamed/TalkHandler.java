package unnamed;

/**
 * "still2"：原地不动的对话人物。主角面对它按 FIRE 才触发事件（见 ActorRules），碰到不触发。
 */
public final class TalkHandler extends BaseHandler {

  public TalkHandler(StoryScene scene) {
    // Adds no behaviour of its own beyond BaseHandler.
    super(scene);
  }
}

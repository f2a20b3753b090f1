package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    
	public MainMenuScreen menu;
	public BattleScreen world;
	public ShopScreen map;
	public MapView level;
	public StoryScene session;
	public BoardData board;
	public TileData tiles;
	public GameScene gameScene;
	public Hud hud;
	
    public int frameCount = 0;
    public GameCanvas2 engine;
    
    /**
     * 重新开始游戏：清理运行时数据，重建 StoryScene、GameScene 并切换页面。
     */
    public final void restartGame() {
      try {
        engine.audio.stopAll();
        engine.setPainting(true);
        Thread.sleep(30L);
        engine.clearPages();
        DataTables.reset();
        System.gc();
        Thread.sleep(10L);
        engine.setPainting(false);
        Draw.retryCount = 5;
        Draw.maxRetry   = 5;
        session = null;
        session = new StoryScene();
        gameScene = null;
        gameScene = new GameScene();
        engine.addPage(session);
        engine.addPage(gameScene);
        engine.removePage(session);
      } catch (Exception e) {}
    }
    
    public void paint(Graphics g) {
		
	}
}

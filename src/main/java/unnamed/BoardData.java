package unnamed;

/**
 * GameCanvas.board 的类型；现有代码只声明该字段，不读不写。
 */
public final class BoardData
{
}

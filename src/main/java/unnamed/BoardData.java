package unnamed;

/**
 * GameCanvas.board 的类型；该字段不读不写。
 */
public final class BoardData
{
}

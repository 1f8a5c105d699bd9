package game;

/** 计费阶段 (SendTask 计费完成时置 4) */
final class Phase {
	static int state = 0;
}

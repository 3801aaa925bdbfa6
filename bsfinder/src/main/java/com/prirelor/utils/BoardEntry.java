/*
 * Mutable holder pairing a board's entry kind (Auto or Manual) with its state (Idle or Active);
 * the constructor sets both, and each has a plain getter and setter.
 */
package com.prirelor.utils;

public class BoardEntry {
		private BoardType boardType;
		private BoardState boardState;
		
		public enum BoardState {
			Idle, Active;			
		}
		
		public enum BoardType {
			Auto, Manual;			
		}
		
		public BoardEntry(BoardType boardType, BoardState boardState) {
			this.boardState = boardState;
			this.boardType = boardType;
		}

		public BoardType getBoardType() {
			return boardType;
		}

		public void setBoardType(BoardType boardType) {
			this.boardType = boardType;
		}

		public BoardState getBoardState() {
			return boardState;
		}

		public void setBoardState(BoardState boardState) {
			this.boardState = boardState;
		}
}

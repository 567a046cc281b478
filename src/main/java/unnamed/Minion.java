/*
 * Runs a small enemy created at an EnemyHost's position and aimed at the host's target. think()
 * moves it horizontally toward the target. On contact it hits once and starts vanishing, and it
 * also vanishes when its health reaches 0 or below. paintEntity plays the vanish animation and
 * then sets finished, which is all isGone checks. release passes the release on to the host at
 * most once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 由宿主生成的敌人
 */
public final class Minion extends Entity {
	/**
	 * 等级
	 */
	private byte level;
	/**
	 * Indexed by level, which the constructor sets to 0, so a new minion has speed 384, health 64
	 * and contact damage 64.
	 */
	private static final int[] speedByLevel;
	private static final int[] healthByLevel;
	private static final int[] damageByLevel;
	
	/**
	 * 0 - 无，1 - 追踪，2 - 消失中
	 */
	private byte state;
	
	private EnemyHost host;
	
	private int cooldown;
	
	static{
		speedByLevel = new int[]{384,512,512};
		healthByLevel = new int[]{64,64,128};
		damageByLevel = new int[]{64,64,128};
	}
	
	private static final byte[] chaseFrames;
	static{
		chaseFrames = new byte[]{12,13,14,13,12,15,16,15};
	}
	
	private static final byte[]  vanishFrames;
	static{
		// One frame per level, used while vanishing.
		vanishFrames = new byte[]{17,18,20};
	}
	
	public Minion(EnemyHost host){
		super(host.target,host.x,host.y,(byte) -1);
		this.host = host;
		this.level = 0;
		
		// Sets speed, health, size and active before the animator is attached.
		this.applyLevel();
		this.animator = GameObject.zakoSheet.newDefaultAnimator();
		
		this.state = 1;
	}
	
	public final void applyDamageAmount(int damage){
		// Once health reaches 0 or below the minion turns inactive, so it can't hit the target
		// while vanishing.
		this.health -= damage;
		
		if(this.health <= 0){
			this.state = 2;
			this.active = false;
		}
	}

	public final void paintEntity(Graphics g){
		switch(state){
		case 0:
			break;
		case 1:
			switch(this.level){
			case 0:
				
				// facingDir (0 to 7) picks one of the 8 entries of chaseFrames.
				drawSpriteAt(g,this.animator,Minion.chaseFrames[this.facingDir],true,0,-20);
				break;
			}
			break;
		case 2:
			// Level 0 is drawn 20 higher, the same offset as its chase frames.
			drawSpriteAt(g,this.animator,Minion.vanishFrames[this.level],false,0,-(level==0?20:0));
			// Once the vanish animation ends the minion goes inactive, which makes isGone true.
			if(this.animator.finished){
				this.finished = true;
			}
			break;
		}
	}

	public final void think() {
		// Without a target nothing runs, including the cooldown countdown.
		if(this.target == null)
			return;
		
		if(this.cooldown>0) this.cooldown--;
		
		switch(this.state){
		case 0:
			break;
		
		case 1:
			
			syncPosition();
			// Only stepX is called, unlike Enemy's chase, which also calls stepY.
			stepX();
			resolveCollisions();
			
			if(this.overlaps(target)){
				// The hit lands once, because the minion switches to vanishing right away.
				target.onHit(Minion.damageByLevel[this.level],this);
				this.state = 2;
				this.active = false;
			}
			break;
			
		case 2:
			break;
		}
	}
	
	private void applyLevel(){
		// speed comes from speedByLevel, and health, the hit points, comes from healthByLevel.
		this.speed = Minion.speedByLevel[this.level];
		this.health = Minion.healthByLevel[this.level];
		this.setSize(10,10);
		this.active = true;
	}

	public final int getAimY(){
		return this.y - 1280;
	}
	
	public final void release(){
		if(this.host != null){
			this.host.release();
			this.host = null;
		}
	}
	
	public final boolean isVisibleRegion(){
		return true;
	}
	
	public final boolean isGone(){
		if(this.finished)
			return true;
		return false;
	}
}

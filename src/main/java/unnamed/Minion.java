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
	private static final int[] hpByLevel;
	private static final int[] healthByLevel;
	private static final int[] damageByLevel;
	
	/**
	 * 0 - 无，1 - 追踪，2 - 消失中
	 */
	private byte state;
	
	private EnemyHost host;
	
	private int cooldown;
	
	static{
		hpByLevel = new int[]{384,512,512};
		healthByLevel = new int[]{64,64,128};
		damageByLevel = new int[]{64,64,128};
	}
	
	private static final byte[] frameSeqA;
	static{
		frameSeqA = new byte[]{12,13,14,13,12,15,16,15};
	}
	
	private static final byte[]  frameSeqB;
	static{
		frameSeqB = new byte[]{17,18,20};
	}
	
	public Minion(EnemyHost host){
		super(host.spawner,host.worldX,host.worldY,(byte) -1);
		this.host = host;
		this.level = 0;
		
		this.applyLevel();
		this.owner = GameObject.zakoSprite.newDefaultAnimator();
		
		this.state = 1;
	}
	
	public final void applyDamageAmount(int damage){
		this.viewWidth -= damage;
		
		if(this.viewWidth <= 0){
			this.state = 2;
			this.collidable = false;
		}
	}

	public final void paintEntity(Graphics g){
		switch(state){
		case 0:
			break;
		case 1:
			switch(this.level){
			case 0:
				
				// frame must stay within 0 to 7, the length of frameSeqA.
				drawWithOffset(g,this.owner,Minion.frameSeqA[this.frame],true,0,-20);
				break;
			}
			break;
		case 2:
			drawWithOffset(g,this.owner,Minion.frameSeqB[this.level],false,0,-(level==0?20:0));
			// Once the vanish animation ends the minion goes inactive, which makes isDone true.
			if(this.owner.finished){
				this.inactive = true;
			}
			break;
		}
	}

	public final void think() {
		// Without a target nothing happens, not even the cooldown count.
		if(this.target == null)
			return;
		
		if(this.cooldown>0) this.cooldown--;
		
		switch(this.state){
		case 0:
			break;
		
		case 1:
			
			syncPosition();
			// Only the horizontal step runs here.
			stepX();
			resolveCollisions();
			
			// Each minion hits at most once: contact deals damage, then it vanishes and stops
			// colliding.
			if(this.overlapsWith(target)){
				target.applyDamage(Minion.damageByLevel[this.level],this);
				this.state = 2;
				this.collidable = false;
			}
			break;
			
		case 2:
			break;
		}
	}
	
	private void applyLevel(){
		// speed comes from hpByLevel, and viewWidth, the hit points, comes from healthByLevel.
		this.speed = Minion.hpByLevel[this.level];
		this.viewWidth = Minion.healthByLevel[this.level];
		this.setHitSize(10,10);
		this.collidable = true;
	}

	public final int getDepth(){
		return this.worldY - 1280;
	}
	
	public final void releaseOwner(){
		// host is cleared after release, so repeated calls release it only once.
		if(this.host != null){
			this.host.release();
			this.host = null;
		}
	}
	
	public final boolean keepAlive(){
		return true;
	}
	
	public final boolean isDone(){
		if(this.inactive)
			return true;
		return false;
	}
}

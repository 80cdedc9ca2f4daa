package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Represents the fact that an event is associated with an event group (see
 * EventGroup). The event can be part of only one group.<br>
 * The order gives the position of the event within the group.<br>
 *
 */
@Table(name="evgrp_event")
public class EventGroupEvent implements Serializable {

	@Column(name="evgrp_pk",nullable=false)
	private Integer evgrpPk;
	
	/**
	 * The event pk alone is the identity, which is what limits an event to one group.
	 */
	@Id
	@Column(name="event_pk",nullable=false)
	private Integer eventPk;

	/**
	 * Mapped to the column "position"; queries against the table use that name.
	 */
	@Column(nullable=false,name="position")
	private Integer order;
	
	public Integer getEvgrpPk() {
		return evgrpPk;
	}
	public void setEvgrpPk(Integer evgrpPk) {
		this.evgrpPk = evgrpPk;
	}
	public Integer getEventPk() {
		return eventPk;
	}
	public void setEventPk(Integer eventPk) {
		this.eventPk = eventPk;
	}
	public Integer getOrder() {
		return order;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}
}

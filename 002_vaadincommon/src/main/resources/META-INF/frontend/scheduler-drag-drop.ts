/*
 * Browser side of SchedulerTimeline (core.ui.components.scheduler): window.schedulerDragDrop.
 *
 * initDropZone marks a day cell of a resource row; initEventDragDrop makes an event cell
 * draggable; initEventResize gives a multi-day event cell a handle on each side. A drop calls
 * $server.handleEventDrop(eventId, resourceId, start) and a resize calls
 * $server.handleEventResize(eventId, start, end) on the timeline, with ISO local date-times.
 * The client knows days only: a dropped event starts at 09:00 (as a click on a day does), and a
 * resized event runs from 00:00 on its first day to 23:59 on its last.
 */

interface FlowElement extends HTMLElement {
  $server: {
    handleEventDrop(eventId: string, newResourceId: string, newStartTime: string): void;
    handleEventResize(eventId: string, newStartTime: string, newEndTime: string): void;
  };
}

interface Dragged {
  eventId: string;
  resourceId: string;
  date: string;
  timeline: FlowElement;
}

let dragged: Dragged | null = null;

// The drop zone (day cell) under a point, if it belongs to the given timeline and resource row.
function dayCellAt(x: number, y: number, row: Element | null): HTMLElement | null {
  for (const element of document.elementsFromPoint(x, y)) {
    const cell = (element as HTMLElement).closest<HTMLElement>('[data-scheduler-date]');
    if (cell && (!row || cell.parentElement === row)) {
      return cell;
    }
  }
  return null;
}

// The day cells of a resource row, in column order.
function dayCells(row: Element): HTMLElement[] {
  return Array.from(row.children).filter((child) => (child as HTMLElement).dataset.schedulerDate) as HTMLElement[];
}

const schedulerDragDrop = {
  initDropZone(cell: HTMLElement, resourceId: string, date: string, timeline: FlowElement) {
    cell.dataset.schedulerDate = date;
    cell.dataset.schedulerResource = resourceId;
    cell.addEventListener('dragover', (event) => {
      if (dragged && dragged.timeline === timeline) {
        event.preventDefault();
        cell.classList.add('drop-target');
      }
    });
    cell.addEventListener('dragleave', () => cell.classList.remove('drop-target'));
    cell.addEventListener('drop', (event) => {
      cell.classList.remove('drop-target');
      if (!dragged || dragged.timeline !== timeline) {
        return;
      }
      event.preventDefault();
      const { eventId, resourceId: fromResource, date: fromDate } = dragged;
      dragged = null;
      // Dropping an event back on its own day and resource changes nothing.
      if (fromResource !== resourceId || fromDate !== date) {
        timeline.$server.handleEventDrop(eventId, resourceId, `${date}T09:00`);
      }
    });
  },

  initEventDragDrop(eventCell: HTMLElement, eventId: string, resourceId: string, date: string, timeline: FlowElement) {
    eventCell.draggable = true;
    eventCell.addEventListener('dragstart', (event) => {
      dragged = { eventId, resourceId, date, timeline };
      event.dataTransfer?.setData('text/plain', eventId);
      eventCell.classList.add('dragging');
    });
    eventCell.addEventListener('dragend', () => {
      dragged = null;
      eventCell.classList.remove('dragging');
    });
  },

  initEventResize(eventCell: HTMLElement, eventId: string, _resourceId: string, timeline: FlowElement) {
    for (const side of ['start', 'end'] as const) {
      const handle = document.createElement('div');
      handle.className = `scheduler-resize-handle ${side}`;
      handle.style.cssText =
        `position:absolute;top:0;bottom:0;${side === 'start' ? 'left' : 'right'}:0;width:6px;cursor:ew-resize;`;
      // A click ending a resize is not a click on the event.
      handle.addEventListener('click', (event) => event.stopPropagation());
      handle.addEventListener('pointerdown', (down) => {
        down.preventDefault();
        down.stopPropagation();
        const row = eventCell.parentElement;
        if (!row) {
          return;
        }
        // The event spans the day cells named by its grid-column "first / after-last".
        const cells = dayCells(row);
        const [first, afterLast] = eventCell.style.gridColumn.split('/').map((part) => parseInt(part, 10));
        const startCell = cells[first - 2];
        const endCell = cells[afterLast - 3];
        if (!startCell || !endCell) {
          return;
        }
        eventCell.draggable = false;
        handle.setPointerCapture(down.pointerId);
        const finish = (up: PointerEvent) => {
          handle.removeEventListener('pointerup', finish);
          handle.releasePointerCapture(up.pointerId);
          eventCell.draggable = true;
          const target = dayCellAt(up.clientX, up.clientY, row);
          if (!target) {
            return;
          }
          let start = startCell.dataset.schedulerDate as string;
          let end = endCell.dataset.schedulerDate as string;
          if (side === 'start') {
            start = target.dataset.schedulerDate as string;
          } else {
            end = target.dataset.schedulerDate as string;
          }
          // ISO dates compare as text; a side dragged past the other is left where it was.
          if (start <= end && (start !== startCell.dataset.schedulerDate || end !== endCell.dataset.schedulerDate)) {
            timeline.$server.handleEventResize(eventId, `${start}T00:00`, `${end}T23:59`);
          }
        };
        handle.addEventListener('pointerup', finish);
      });
      eventCell.appendChild(handle);
    }
  },
};

(window as any).schedulerDragDrop = schedulerDragDrop;

/*
 * Runs one UDP or TCP probe against a host and records the outcome as a flat map of strings.
 * executeTask moves the task's status forward and counts the attempt, then calls checkParamValid,
 * which rejects or repairs the parameters. It then resolves the host with the local DNS, keeps the
 * first IPv4 and the first IPv6 address, and sends the packets through NetUtil. When v4v6 is "all"
 * and both families resolve, it probes IPv4 and queues a copy of itself for IPv6. reportResult
 * sends the map once the task has finished and marks it uploaded.
 */
package com.fensavio.transceiver.transceivertool.command.DetectNet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class BoceTask extends TNetCommandTask {

	/**
	 * Set once the IPv6 copy has been queued, so a later re-run of this same object (status REDO)
	 * does not queue a second copy.
	 */
	private boolean hasDevided = false;

	public BoceTask(String name, long taskid, String type, HashMap<String, String> data,
			String taskscene) {
		this.name = name;
		this.taskScene = taskscene;
		this.taskID = taskid;
		this.type = type;
		// Entries are copied into a map of the task's own, so the defaults that checkParamValid
		// writes land in this copy and not in the caller's map.
		this.data = new HashMap<String, String>();
		this.data.putAll(data);
		// Every reported key is pre-filled with an empty string, so a report carries the full set
		// of keys even when the probe is skipped or fails part way.
		this.result = new HashMap<String, String>();
		result.put("taskScene", taskscene);
		result.put("taskid", String.valueOf(taskid));
		result.put("event_id", CosSigUtil.getUUID());
		result.put("event_type", name);
		result.put("client_type", "");
		result.put("client_iptype", "");
		result.put("client_addr", "");
		result.put("server_addr", "");
		result.put("local_dns", "");
		result.put("domain", "");
		result.put("protocol", "");
		result.put("port", "");
		result.put("network_type", "");
		result.put("send_pkg", "");
		result.put("rece_pkg", "");
		result.put("send_pkg_total_time", "");
		result.put("rece_pkg_total_time", "");
		result.put("send_pkg_avg_time", "");
		result.put("rece_pkg_avg_time", "");
		result.put("dns_resolve_time", "");
		result.put("connect_time", "");
		result.put("event_code", "");
		result.put("event_total_time", "");
	}

	@Override
	public boolean checkParamValid() {

		if (this.data == null) {
			return false;
		}
		// Only the presence of the "type" key is checked, not its value.
		if (!this.data.containsKey("type"))
			return false;

		// The method must be exactly three characters long; a three-letter value other than UDP or
		// TCP passes here but sends nothing later, so the task ends with ERROR_NETSTACK_UNSUPPORT.
		if (!this.data.containsKey("method") || this.data.get("method") == null
				|| this.data.get("method").length() != 3
				|| !this.data.containsKey("host") || this.data.get("host") == null
				|| this.data.get("host").length() < 1)
			return false;
		int port;
		try {
			// A missing or non-numeric port throws here and makes the parameters invalid, so port
			// is the only numeric field with no default.
			port = Integer.valueOf(this.data.get("port"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (port > 65535 || port < 1) {// 端口范围为1~65535
			return false;
		}

		StringBuilder fixedParam = new StringBuilder();

		try {
			// A count outside 1..100 or one that does not parse is replaced by DEFAULT_PING_COUNT,
			// and the note appended to fixedParam is always the literal text "count:3".
			int count = Integer.valueOf(this.data.get("count"));
			if (count > 100 || count < 1) {
				this.data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
				fixedParam.append("count:3");
			}
		} catch (Exception e) {
			this.data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
			fixedParam.append("count:3");
		}

		// Content must be 1 to 128 characters long, or it is replaced by "boce".
		if (!this.data.containsKey("content") || this.data.get("content") == null
				|| this.data.get("content").length() > 128
				|| this.data.get("content").length() < 1) {
			this.data.put("content", "boce");
			fixedParam.append("content:boce");
		}

		// Only a missing value is defaulted to "all"; an unrecognized value such as "v5" passes,
		// matches no branch in executeTask and leaves ret empty.
		if (!this.data.containsKey("v4v6") || this.data.get("v4v6") == null) {
			this.data.put("v4v6", "all");
		}

		if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo") == null) {
			this.data.put("sensitiveInfo", "");
		}

		// The notes are joined with no separator: repairing both fields gives
		// "count:3content:boce", and nothing repaired gives "".
		this.result.put("fixedParam", fixedParam.toString());
		return true;

	}

	@Override
	public void executeTask() {
		long startTime = System.currentTimeMillis();
		if (this.status == TaskStatus.TODO.getKey()) {
			this.status = TaskStatus.DOING.getKey();
		} else if (this.status == TaskStatus.DOING.getKey()) {
			this.status = TaskStatus.REDO.getKey();
		} else if (this.status != TaskStatus.REDO.getKey()) {
			LogUtil.e(TAG,
					String.format(
							"Taskid=%d current status %d can not execute here,so this task is discarded!",
							this.taskID, this.status));
			this.status = TaskStatus.FAILED.getKey();
			this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
			return;
		}
		LogUtil.i(TAG,
				String.format("Taskid=%d Begin,Current status is %d ", this.taskID, this.status));
		LogUtil.i(TAG,
				String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",
						this.taskID,
						this.taskID, this.name, this.type, this.data.toString()));

		try {
			// Every attempt is counted, including ones that later fail validation; once the count
			// passes MAX_EXECUTE_COUNT the task is discarded without probing.
			this.executeCount++;
			if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
				LogUtil.e(TAG,
						String.format("Taskid=%d Discard: it has run %d times", this.taskID,
								this.executeCount));
				this.status = TaskStatus.DISCARD.getKey();
				this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
				return;
			}
			if (!checkParamValid()) {
				LogUtil.e(TAG, String.format("Taskid=%d Failed: checkParamValid false",
						this.taskID));
				this.status = TaskStatus.FAILED.getKey();
				this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
				return;
			}

			// 这里取一个最新的ip来进行探测
			TransceiverManager.getInstance().refreshNetworkInfo();
			// These report fields are filled only after validation, so a rejected task reports
			// them as empty strings.
			this.result.put("domain", data.get("host"));
			this.result.put("protocol", data.get("method"));
			this.result.put("port", data.get("port"));
			this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
			this.result.put("client_type", TransceiverManager.getInstance().netprottype);
			ArrayList<String> ipList = NetUtil.getIPByLocalDns(data.get("host"));
			// The time is measured from startTime, so besides the lookup it also covers the
			// logging, the validation and refreshNetworkInfo.
			this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis()
					- startTime));
			String ipv4 = null, ipv6 = null;
			// Only the first address of each family is kept, in the order the resolver returned
			// them; an exception thrown here is caught below and marks the task FAILED.
			for (int i = 0; i < ipList.size(); i++) {
				if (InetAddress.getByName(ipList.get(i)) instanceof Inet6Address) {
					if (ipv6 == null)
						ipv6 = ipList.get(i);
				} else if (InetAddress.getByName(ipList.get(i)) instanceof Inet4Address) {
					if (ipv4 == null)
						ipv4 = ipList.get(i);
				}
			}
			// ret stays empty if no address matches the chosen family, the method is neither UDP
			// nor TCP, or the device lacks IPv6; an empty ret yields ERROR_NETSTACK_UNSUPPORT.
			ArrayList<String> ret = new ArrayList<String>();
			if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
				if (ipv4 != null) {
					this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
					this.result.put("server_addr", ipv4);
					this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
					this.result.put("client_iptype", "4");
					if (data.get("method").compareToIgnoreCase("UDP") == 0) {
						ret = NetUtil.sendUDPClient(ipv4, data.get("port"),
								Integer.valueOf(data.get("count")), data.get("content"));
					} else if (data.get("method").compareToIgnoreCase("TCP") == 0) {
						ret = NetUtil.sendTCPClient(ipv4, data.get("port"),
								Integer.valueOf(data.get("count")), data.get("content"));
					}
				}
				// In "all" mode IPv6 is probed in place only when there is no IPv4 address;
				// otherwise the IPv6 work is split off into a new task.
				if (ipv6 != null && this.hasDevided == false) {
					if (ipv4 == null) {
						this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
						this.result.put("server_addr", ipv6);
						this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
						this.result.put("client_iptype", "6");
						// The address fields are filled even when the device has no IPv6 stack,
						// but no packets are sent, so the report shows a target with an error code
						// and no timings.
						if (TransceiverManager.getInstance().netprottype.contains("6")) {
							if (data.get("method").compareToIgnoreCase("UDP") == 0) {
								ret = NetUtil.sendUDPClient(ipv6, data.get("port"),
										Integer.valueOf(data.get("count")), data.get("content"));
							} else if (data.get("method").compareToIgnoreCase("TCP") == 0) {
								ret = NetUtil.sendTCPClient(ipv6, data.get("port"),
										Integer.valueOf(data.get("count")), data.get("content"));
							}
						}
					} else {
						// 拆分成v6的任务
						HashMap<String, String> v6Data = new HashMap<String, String>();
						// The copy keeps this task's name, id and scene, and its type is always
						// "boce", so both reports share one taskid but carry different event_ids.
						v6Data.putAll(data);
						v6Data.put("v4v6", "v6");
						TransceiverManager.getInstance().addTaskList(-1,
								new BoceTask(this.name, this.taskID, "boce", v6Data,
										this.taskScene));
						LogUtil.i(
								TAG,
								String.format(
										"Taskid=%d Host %s has v6 ip,so auto add a new task\n"
												+ "ipv4=%s,ipv6=%s,v4v6=%s", this.taskID,
										data.get("host"), ipv4, ipv6, data.get("v4v6")));
						// Set only after addTaskList returns, so if queuing throws, the flag stays
						// false and a later retry will try to split again.
						this.hasDevided = true;
					}
				}
			} else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
				if (ipv6 != null) {
					this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
					this.result.put("server_addr", ipv6);
					this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
					this.result.put("client_iptype", "6");
					if (TransceiverManager.getInstance().netprottype.contains("6")) {
						if (data.get("method").compareToIgnoreCase("UDP") == 0) {
							ret = NetUtil.sendUDPClient(ipv6, data.get("port"),
									Integer.valueOf(data.get("count")), data.get("content"));
						} else if (data.get("method").compareToIgnoreCase("TCP") == 0) {
							ret = NetUtil.sendTCPClient(ipv6, data.get("port"),
									Integer.valueOf(data.get("count")), data.get("content"));
						}
					}
				}
			} else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) {
				if (ipv4 != null) {
					this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
					this.result.put("server_addr", ipv4);
					this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
					this.result.put("client_iptype", "4");
					if (data.get("method").compareToIgnoreCase("UDP") == 0) {
						ret = NetUtil.sendUDPClient(ipv4, data.get("port"),
								Integer.valueOf(data.get("count")), data.get("content"));
					} else if (data.get("method").compareToIgnoreCase("TCP") == 0) {
						ret = NetUtil.sendTCPClient(ipv4, data.get("port"),
								Integer.valueOf(data.get("count")), data.get("content"));
					}
				}
			}

			float sendPktTotalTimeMs = 0f, recvPktTotalTimeMs = 0f;
			// Entry 0 is the connect time and each later entry is "send;recv". A receive value of
			// "0" marks a lost packet. For ["12","5;8","6;0","4;10"], send_pkg=3, rece_pkg=2, send
			// total 5+6+4=15, send avg 15/3=5, receive total 18 and receive avg 9.
			if (ret.size() >= 1) {
				result.put("connect_time", ret.get(0));
				if (ret.size() > 1) {
					int sendPacket = 0;
					int recvPacket = 0;
					for (int i = 1; i < ret.size(); i++) {
						// An entry without ";" throws ArrayIndexOutOfBoundsException here, which
						// the catch turns into a FAILED status.
						String sendTime = ret.get(i).split(";")[0];
						String recvTime = ret.get(i).split(";")[1];
						sendPacket++;
						sendPktTotalTimeMs += Float.valueOf(sendTime);
						if (recvTime.compareToIgnoreCase("0") != 0) {
							recvPktTotalTimeMs += Float.valueOf(recvTime);
							recvPacket++;
						}
					}
					this.result.put("send_pkg", String.valueOf(sendPacket));
					this.result.put("rece_pkg", String.valueOf(recvPacket));
					this.result.put("send_pkg_total_time", String.valueOf(sendPktTotalTimeMs));
					this.result.put("rece_pkg_total_time", String.valueOf(recvPktTotalTimeMs));
					if (sendPacket > 0) {
						this.result.put("send_pkg_avg_time", String.valueOf(sendPktTotalTimeMs / sendPacket));
					} else {
						this.result.put("send_pkg_avg_time", "0");
					}
					// If every packet was lost, rece_pkg is 0 and the average is reported as "0"
					// rather than dividing by zero.
					if (recvPacket > 0) {
						this.result.put("rece_pkg_avg_time",
								String.valueOf(recvPktTotalTimeMs / recvPacket));
					} else {
						this.result.put("rece_pkg_avg_time", "0");
					}
				}
				// SUCCESS needs only the connect-time entry, so a run in which every packet was
				// lost still counts as a success.
				this.errorCode = ErrorCode.SUCCESS.getKey();
			} else {
				this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
			}
			this.status = TaskStatus.DONE.getKey();
		} catch (Exception e) {
			this.status = TaskStatus.FAILED.getKey();
			this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
			LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
		} finally {
			// This runs on every exit from the try block, including the discard and
			// validation-failure returns, so those reports also carry event_code and
			// event_total_time.
			LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
			this.result.put("event_code", String.valueOf(this.errorCode));
			long totalExecuteTime = System.currentTimeMillis() - startTime;
			this.result.put("event_total_time", String.valueOf(totalExecuteTime));
		}
	}

	@Override
	public void reportResult() {
		LogUtil.i(TAG, "report status=" + this.status);
		// Unfinished tasks and ones already uploaded are skipped, so calling this again after a
		// report sends nothing more.
		if (this.status == TaskStatus.UPLOAD.getKey() || this.status == TaskStatus.REDO.getKey()
				|| this.status == TaskStatus.DOING.getKey() || this.status == TaskStatus.TODO.getKey()) {
			return;
		}
		ReportBase.getInstance().report2Tdm(this.type, this.result);
		this.status = TaskStatus.UPLOAD.getKey();
	}

}
